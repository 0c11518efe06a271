/*
 * Runs playlist loading, expansion and saving as queued background jobs, reports each outcome
 * through local broadcasts and keeps a status in shared preferences that other components can
 * poll. onHandleIntent dispatches on the intent action. Load reads a file through a PlaylistLoader
 * and checks its age. Expand builds a full playlist from the in-memory one plus four string-array
 * resources through a PlaylistExpander. Save writes a playlist through a loader. Accepted loads
 * and expansions go into the static loadedPlaylist and to AudioService, while cancel intents are
 * caught in onStartCommand and stop whichever loader or expander the running job holds.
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

public class Audio537098_PlaylistManager extends IntentService {
    /**
     * Broadcast actions also start with ACTION_PREFIX, but extras use the separate, shorter
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.";
    public static String getActionPrefix() {return ACTION_PREFIX;}

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String PREF_NAME = "com.mivorio.dev455392.app978224.Audio537098.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app978224.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX +"extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX +"extra.STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX +"broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX +"ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +"PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written by the job on the worker thread and read from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in this class, so once set it stays set for
     * the life of this service instance.
     */
    private volatile boolean cancelled;

    // The current playlist, kept in memory only
    private static Playlist loadedPlaylist = null;
    static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist;}
    static Playlist getLoadedPlaylist() {return loadedPlaylist;}

    @SuppressWarnings("unused")
    // Default constructor for system
    public Audio537098_PlaylistManager() {
        super("Audio537098_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcast helpers below can use
        // broadcastManager without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try cancelling any in-progress loading or expanding
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs queued jobs one at a
        // time on a worker thread, so handling cancel here reaches the job now running instead of
        // waiting in the queue behind it.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   // Cancelled
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();   // Cancel
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio537098_PlaylistManager.EXTRA_FILENAME);
                // The 86,400,000 ms default applies only when the extra is absent, and
                // createLoadIntent always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(Audio537098_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);      // 24 hours
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked after loading returns because a cancel can arrive mid-load.
                    // Returning here means a cancelled load never replaces loadedPlaylist. The
                    // expander check reads whatever expander an earlier expand job left in the
                    // field.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        setLoadedPlaylist( playlist );

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else { // Playlist doesn't exist, is stale or failed to load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist lets receivers tell why nothing came
                        // back, for example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, so the error broadcast then carries no
                    // filename extra or only an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // Captured before expansion so the error broadcasts further down still name
                    // the playlist that was being expanded.
                    String playlistId = playlist.id;

                    // The expand intent must carry all four resource ids, since a missing extra
                    // falls back to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing one does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ( ! "".equals(savePlaylistFilename) )
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Stays null if getResources returns null, which leads to ERROR_EXPANDING
                    // below.
                    Playlist expandedPlaylist = null;
                    // The flag may already be set by a cancel intent handled before this job
                    // started.
                    if ( cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist:
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Set playlist default attributes
                                playlistExpander.defaultArtist = playlist.defaultArtist;
                                playlistExpander.defaultArtwork = playlist.defaultArtwork;
                                playlistExpander.defaultAlbum = playlist.defaultAlbum;
                                playlistExpander.defaultGenre = playlist.defaultGenre;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel() during expand is seen here, before the result is used, so a
                    // cancelled expansion neither reaches AudioService nor replaces
                    // loadedPlaylist.
                    if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers of
                            // BROADCAST_PLAYLIST_EXPANDED get the expanded playlist from
                            // getLoadedPlaylist.
                            setLoadedPlaylist( expandedPlaylist );
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the broadcast, so
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {  // playlist == null
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds when this job runs, which can be the result
                // of a load or expand queued before it.
                savePlaylist( loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader for each load keeps state from an earlier job from carrying over. Keeping
        // it in the field lets onStartCommand and onDestroy cancel it.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                    // maxAge, so status becomes STALE and null is returned. A maxAge of 0 accepts
                    // any age. A negative age, meaning a timestamp after now, counts as stale
                    // unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.buildPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, or a missing file would be
                // reported as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

                // Playlist file doesn't exist
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist covers a save request that arrives with nothing loaded.
        if ( playlistToSave == null || filename == null || "".equals(filename) ) {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus( PlaylistStatus.SAVING);

        // The saver sits in playlistLoader, which is why onDestroy checks for SAVING before
        // cancelling that field.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if ( playlistLoader != null ) {
            try {
                playlistLoader.save(this, filename);
                setStatus( PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds the EXTRA_STATUS of broadcasts from this instance, and the preference
        // copy serves the static queries below.
        status = playlistStatus;
        saveStatus(PREF_STATUS, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call elsewhere sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the preference rather than the field because static callers have no service instance.
     * Returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Read and return the PlaylistStatus from shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf( prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an intent addressed to this class with ACTION_LOAD. The other actions are private
        // and have no builder here.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio537098_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);      // Disable stale testing by setting 0 max age

        return loadIntent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS carries the status set just before each call, so receivers learn which step
     * failed. The filename and id extras are added only when non-null, so receivers must check
     * whether they are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null )
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null )
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
