/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. A LOAD reads a file
 * through Playlist.PlaylistLoader and, if the file passes the age check, stores the result in the
 * static currentPlaylist. An EXPAND builds a new playlist from that current one plus four
 * string-array resources, and can then save it. A SAVE writes the current playlist to a named
 * file. Every status change is kept both in a volatile field and in private SharedPreferences, so
 * other components can check progress through readStatus and the is... helpers. CANCEL is acted on
 * in onStartCommand on the main thread, which flags the running loader or expander so the worker
 * discards its result.
 */
package com.mivorio.dev455392.app978224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio537096_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance and by callers of setCurrentPlaylist. Inside this
     * class it is replaced only after a successful load or expansion, and it is read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader is busy, whether for a load or a save, so the main thread can mark it
     * CANCELLED. onDestroy reads status to tell the two uses apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only on the main thread by a CANCEL intent and never cleared, so any LOAD or EXPAND
     * handled later by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * ACTION_ and BROADCAST_ names append their suffix to this prefix; the EXTRA_ keys use their
     * own literal prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev455392.app978224.Audio537096.PlaylistManager.";
    }

    public Audio537096_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio537096_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, a loader created by savePlaylist is left running, so destroying
        // the service does not cut a save short. A pending or running expander is cancelled either
        // way.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier request. The intent is still passed to super and later
     * reaches the empty CANCEL branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                // stopSelf() stops the service even with requests still queued; the flags set
                // above let the current request end as cancelled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called with a received intent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Each branch first sets an in-progress status, so readStatus reports it while the
            // work runs.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing this falls back to one day; a value of 0 or below
                // disables the age check in loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_FILE_AGE_IN_MILLISECONDS);

                // A null filename yields an error broadcast with no filename extra, because
                // broadcastError leaves out null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Checked after loading, so a cancel that arrives mid-load discards even a
                // successfully built playlist and leaves currentPlaylist unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Receivers read the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                // ERROR_LOADING, from EXTRA_STATUS.
                if (playlist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast, so a receiver calling getCurrentPlaylist
                    // already sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                int fileNamesResourceId;
                int titlesResourceId;
                int descriptionsResourceId;
                int trackTypesResourceId;

                // Takes a snapshot of the shared playlist, so the rest of this branch works on one
                // object even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio537096_PlaylistManager.currentPlaylist;
                String savedFileName = "";
                boolean saveAfterExpanding = false;

                Playlist playlist = null;

                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Each ID must name a string-array resource. getStringArray throws
                // Resources.NotFoundException for an unknown ID, and a missing extra gives 0.
                fileNamesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename extra gives null, which is not equal to the empty string, so
                // the flag can still be true; savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(savedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived earlier stops the expansion before any resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);

                    return;
                }
                else if (currentPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is stored in the field before expand runs, so a CANCEL or
                        // onDestroy on the main thread can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null)
                        {
                            String[] fileNames = resources.getStringArray(fileNamesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // The expanded playlist inherits the current playlist's defaults for
                            // artist, artwork, album and genre.
                            expander.defaultArtist = currentPlaylist.defaultArtist;
                            expander.defaultArtwork = currentPlaylist.defaultArtwork;
                            expander.defaultAlbum = currentPlaylist.defaultAlbum;
                            expander.defaultGenre = currentPlaylist.defaultGenre;

                            playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand discards its result, and currentPlaylist keeps the
                // playlist from before the expansion.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);

                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist, before the shared field is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio537096_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens after the EXPANDED broadcast, so status moves on to SAVING
                    // and then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, savedFileName);
                    }
                }
                else
                {
                    // Reached when expand produced no playlist, or when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // SAVE always writes the shared current playlist; if it is null, the request ends
                // in ERROR_SAVING.
                Playlist playlistToSave = Audio537096_PlaylistManager.currentPlaylist;

                savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled, has not failed and passes the
     * age check. Every other path returns null, and each failing path records its reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // Stored in the field before loading, so the main thread can set it to CANCELLED while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long ageInMilliseconds = currentTime - loader.timestamp;

                    // With the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before
                    // currentTime is STALE. A timestamp later than currentTime gives a negative
                    // age and is also STALE. A limit of 0 skips both tests.
                    if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService, and this happens before
                        // the caller checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Both a playlist and a non-empty file name are required; otherwise an error broadcast is
        // sent without creating a loader.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist and is stored in the field, where onDestroy leaves it
        // alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returns here on success; an IOException falls through to the shared error report
                // below.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        putStatusPref("STATUS", value);
    }

    private void putStatusPref(String key, PlaylistStatus value)
    {
        // The preference file and the STATUS key must match those used in readStatus. commit()
        // writes synchronously, so a readStatus call made afterwards sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev455392.app978224.Audio537096.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status that setStatus wrote last, even when no instance of the service is running.
     * Returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev455392.app978224.Audio537096.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                String sValue = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // putStatusPref stores name(), which valueOf maps back; a name that is not in
                // PlaylistStatus would throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(sValue);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * 1 × 1440 minutes × 60 s × 1000 ms = 86,400,000 ms, one day; the product fits in an int
     * before it is widened to long.
     */
    static final long DEFAULT_MAX_PLAYLIST_FILE_AGE_IN_MILLISECONDS = 1 * 1440 * 60 * 1000;

    /**
     * Intents with these actions are handled on the worker thread, except CANCEL, which
     * onStartCommand acts on first.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.mivorio.dev455392.app978224.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource IDs of the four string arrays that an EXPAND passes to the expander.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app978224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app978224.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sets a max age of 0, which disables the staleness check, so intents built here accept a
     * playlist file of any age. The one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio537096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status is read when the broadcast is sent, so callers set it first. Null arguments are left
     * out of the extras instead of being stored.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
