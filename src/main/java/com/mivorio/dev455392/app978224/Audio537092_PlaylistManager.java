/*
 * Runs playlist loading, expansion and saving one intent at a time on a worker thread, and reports
 * each outcome through in-process local broadcasts. Every status change is kept in a volatile
 * field and also committed to shared preferences, so other components can read it through the
 * static getStatus helpers. A static current playlist links the steps: a successful load or expand
 * makes its result current, and the expand and save actions read it back. A cancel request is
 * caught in onStartCommand on the main thread, before it is queued. There it sets a flag and
 * cancels the live loader or expander, which the worker thread checks once its call returns.
 */
package com.mivorio.dev455392.app978224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// Audio537092_PlaylistManager - Audio537092 background processing of playlists
//
public class Audio537092_PlaylistManager extends IntentService {

    /**
     * Written only through setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the job in flight so the main thread can cancel it. Each load, save or expand
     * replaces them, and they are never cleared, so a finished job stays visible here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and never cleared in this class. Later load or expand intents
     * handled by the same instance therefore report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static fields are initialised in textual order, so this must stay above the ACTION_
     * constants that call getActionPrefix. Otherwise those constants would be built from a null
     * prefix.
     */
    private static String actionPrefix = "com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.";

    /**
     * Request actions are the prefix plus "action.", and the broadcast actions further down are
     * the prefix plus "broadcast.".
     */
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "MAX_AGE_MILLISECS";

    /**
     * ACTION_SAVE writes the current playlist to EXTRA_FILENAME. ACTION_EXPAND needs the four
     * resource-id extras, and it may save afterwards when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Carries status.name() on the not-loaded and error broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    static final String EXTRA_STATUS =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "STATUS";

    /**
     * Ids of string-array resources that expand reads as four parallel arrays. A missing extra
     * defaults to 0, so all four must be supplied.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev455392.app978224" + ".PlaylistManager.extra." + "PLAYLIST_ID";

    static final String PREFS_STATUS_KEY = "STATUS";
    static final String PREFS_FILE_NAME = "com.mivorio.dev455392.app978224.Audio537092.PlaylistManager";

    /**
     * Assigned in onCreate, which runs before any intent is handled, and every broadcast helper
     * depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Shared by all callers in the process, not per instance. It is set before the loaded or
     * expanded broadcast goes out, and it is read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Creates an IntentService for Audio537092_PlaylistManager
     *
     */
    public Audio537092_PlaylistManager() {
        super("Audio537092_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the save and is left alone. Otherwise a pending or
        // running load is marked cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can cancel work the worker
        // thread is busy with. The cancel intent is still passed to super, and onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Background processing - handle intent on a worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Published before any work starts, so isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit defaults to 86400000 ms, which is 24
                // hours.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty name fails at once as ERROR_LOADING. A null name is left out of
                // the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);
                // Cancellation is checked after the load returns and wins even over a playlist
                // that did load. A cancelled expander left from an earlier expand also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // A null result means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING, and
                    // that status is carried in the broadcast.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                //noinspection UnusedAssignment
                String playlistId = null;
                Playlist playlist = null;
                String fileName = "";
                boolean save = false;

                // Expansion works on the playlist made current by an earlier load. Without one, it
                // fails as ERROR_EXPANDING with neither a file name nor an id.
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;

                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    save = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a request already cancelled does
                    // no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);

                                expander.defaultArtist = unexpandedPlaylist.defaultArtist;
                                expander.defaultArtwork = unexpandedPlaylist.defaultArtwork;
                                expander.defaultAlbum = unexpandedPlaylist.defaultAlbum;
                                expander.defaultGenre = unexpandedPlaylist.defaultGenre;
                                // The four arrays are passed in a fixed order: files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands while expand runs takes precedence over any result it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The order matters. The status becomes EXPANDED, AudioService is
                            // told, and the broadcast makes the result current. The optional save
                            // then moves the stored status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // The service is told about the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }

                            if (save) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved. If there is none, or the file name is null or
                // empty, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore
            }
        }
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough. Otherwise it records why and returns null. A cancelled load sets no status here, and
     * the caller reports it.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // towards the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // With a limit of 86400000 and a timestamp 1000 ms before now, the age is 1000
                    // and the playlist is FRESH. A timestamp in the future gives a negative age
                    // and STALE. A limit of 0 or less accepts any age.
                    final long playlistAge = now - loader.timestamp;
                    if (maxPlaylistAge <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAge)) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before the caller sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A loader wrapping the playlist replaces the loader field, so onDestroy sees the status is
     * SAVING and leaves the save running. Success returns early. A rejected argument or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                  }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the value before returning, so broadcasts sent afterwards and
     * readers of the preferences see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREFS_STATUS_KEY, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus called from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
        {
            final String sStatus = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(sStatus);
        }
        return returnStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers read only the persisted status, so they work without a reference to a running
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio537092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A limit of 0 turns off the age check in loadPlaylist, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Also makes the loaded playlist the current one
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so a receiver that calls getCurrentPlaylist gets this
        // playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(Audio537092_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio537092_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio537092_PlaylistManager.EXTRA_STATUS,
                status.name());
        intent.putExtra(Audio537092_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    // Also makes the expanded playlist the current one
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so a receiver reading the current playlist gets the
        // expanded one.
        setCurrentPlaylist(playlist);
        intent.putExtra(Audio537092_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio537092_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name tells the receiver which operation failed and why. The file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio537092_PlaylistManager.EXTRA_STATUS,
                status.name());

        if (fileName != null) {
            intent.putExtra(Audio537092_PlaylistManager.EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(Audio537092_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return actionPrefix;
    }
}
