/*
 * Playback follows the State values: playTrack builds a new MediaPlayer for each track and sets
 * Preparing, onPrepared moves to Playing, and pause, stop and fail move on from there. Every
 * change goes through setState, which copies the state into the playlist, broadcasts it and
 * updates the foreground notification. A PLAY for a playlist other than the held one is deferred:
 * the service fires the load intent it was given, waits for the manager's PLAYLIST_LOADED
 * broadcast, and takes the playlist from the static managerPlaylist. The playlist object is shared
 * with the screens, which change its index and modes through this service.
 */
package com.mivorio.dev455392.app978224;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer: bundled assets (under the playlist's folder),
 * remote files and live streams. The screens bind with the START action, hand their playlist over
 * with setPlaylist() and send the play, pause, stop, next and previous actions; the service answers
 * with local broadcasts. The playlist managers hand each playlist they load or expand to the
 * service through the static hooks below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing covers the time between prepareAsync and onPrepared; isPrepared counts only
     * Playing and Paused, so the duration, position and seek calls are ignored while preparing.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app978224.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app978224.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app978224.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** pendingTrackAction: a PLAY waits for its playlist to be loaded by the playlist manager. */
    static final int TRACK_ACTION_PLAY = 1;

    /**
     * The channel is created in onCreate on API 26 and above; on older versions NotificationCompat
     * ignores the id.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = R.id.audio_playback_notification;

    // The playlist last handed over by a playlist manager
    static volatile Playlist managerPlaylist = null;

    /**
     * Both hooks store into the same static field, which is read only by PlaylistLoadedReceiver;
     * volatile makes a write from another thread visible to that reader.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    /**
     * The action waiting for a playlist load (0 for none, else TRACK_ACTION_PLAY). A screen that
     * hands its own playlist over clears it, so a load that finishes later plays nothing.
     */
    public int pendingTrackAction = 0;
    /**
     * The TRACK_INDEX of the deferred PLAY, -1 when the intent had none; pendingPlaylistId is the
     * id the loaded playlist must have.
     */
    private int pendingTrackIndex = -1;
    private String pendingPlaylistId;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private BroadcastReceiver playlistLoadedReceiver;
    private MediaPlayer player;
    private Playlist playlist;
    // The track the player holds; the playlist's current index may move on without it
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    private boolean stopAfterCurrent = false;
    /**
     * Sent with every STATE_CHANGED broadcast; a start intent without PLAYER_TYPE keeps the
     * previous value.
     */
    private int playerType = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and only returns the start mode.
        String action = (intent != null) ? intent.getAction() : null;
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action)) {
            // A playlist that reports no next track leaves the player untouched.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        }
        // After the system kills the service it is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver is dropped here, so a PLAYLIST_LOADED that arrives after destruction plays
        // nothing.
        releasePlayer();
        if (playlistLoadedReceiver != null)
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {return ACTION_PLAY;}
    public String getPauseAction() {return ACTION_PAUSE;}
    public String getStopAction() {return ACTION_STOP;}
    public String getNextAction() {return ACTION_NEXT;}
    public String getPreviousAction() {return ACTION_PREVIOUS;}

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference changes: the player keeps playing currentItem until the next playTrack,
     * and a pending deferred PLAY is not cleared here.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When set, playback stops once the current track has played to its end. */
    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public State getState() {return state;}
    public boolean isPlaying() {return state == State.Playing;}
    public boolean isPaused() {return state == State.Paused;}
    public boolean isStopped() {return state == State.Stopped;}

    /** The player holds a prepared track: playing or paused. */
    public boolean isPrepared() {
        return (state == State.Playing) || (state == State.Paused);
    }

    /** The prepared track plays from the network, not from the app's assets. */
    public boolean isStreaming() {
        return isPrepared() && (currentItem != null) && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Duration of the prepared track in milliseconds; -1 when there is none. */
    public int getDuration() {
        // This guard keeps the call away from a player that is null or still preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Position in the prepared track in milliseconds; -1 when there is none. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track; POSITION_CHANGED follows when the seek completes. */
    public void seekTo(int position) {
        if (isPrepared())
            player.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY: resumes the paused track when TRACK_INDEX names it (or is missing), else plays the
     * track at TRACK_INDEX. An intent naming another playlist (PLAYLIST_ID, from a download and
     * play) first has it loaded through PLAYLIST_LOAD_INTENT, and plays once the manager under
     * PLAYLIST_MANAGER_PREFIX broadcasts it loaded; TITLE is shown meanwhile.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The deferred path is taken when the intent names a playlist and the service holds none
        // or holds one with another id.
        if ((playlistId != null) && ((playlist == null) || !TextUtils.equals(playlistId, playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // Without both extras the PLAY is dropped and no state changes.
            if ((loadIntent == null) || (managerPrefix == null))
                return;
            pendingTrackAction = TRACK_ACTION_PLAY;
            pendingTrackIndex = index;
            pendingPlaylistId = playlistId;
            // Any earlier wait is replaced, so only the latest request's load can start playback;
            // its pending values are overwritten too.
            if (playlistLoadedReceiver != null)
                broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = new PlaylistLoadedReceiver();
            // For the prefix "p." the filter listens for "p.broadcast.PLAYLIST_LOADED".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null)
                setNowPlayingText(title);
            try {
                // If the load intent was cancelled no load will happen, so the pending play is
                // cleared; the receiver stays registered but will then start nothing.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                pendingTrackAction = 0;
            }
            return;
        }
        if (playlist == null)
            return;
        // With no TRACK_INDEX and a current index of -1, playback starts at track 0.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // The player is resumed only when the paused track is the one asked for; any other index
        // starts a new player from scratch.
        if ((state == State.Paused) && AudioItem.same(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else
            playTrack(index);
    }

    /** Takes the loaded playlist from the manager and plays the pending track, unless cleared meanwhile. */
    private class PlaylistLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is one-shot: it unregisters whether or not it plays anything.
            broadcastManager.unregisterReceiver(this);
            playlistLoadedReceiver = null;
            Playlist loaded = managerPlaylist;
            // The id check skips a playlist the manager loaded for some other request in the
            // meantime.
            if ((pendingTrackAction == TRACK_ACTION_PLAY) && (loaded != null) && TextUtils.equals(pendingPlaylistId, loaded.id)) {
                pendingTrackAction = 0;
                playlist = loaded;
                playTrack(pendingTrackIndex);
            }
        }
    }

    private void playTrack(int index) {
        // The old player is released first, so its callbacks cannot fire for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // If there is no item at the index, playback stops instead of building a player.
        if (currentItem == null) {
            stop();
            return;
        }
        // A track without a title shows its location instead.
        setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.location : currentItem.title);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String name = currentItem.location;
                // Asset paths are relative to the playlist folder: folder "rock" and location
                // "a.mp3" open "rock/a.mp3".
                if (!TextUtils.isEmpty(playlist.folder))
                    name = playlist.folder + "/" + name;
                // The player holds its source once setDataSource returns, so the descriptor is
                // closed right away.
                try (AssetFileDescriptor afd = getAssets().openFd(name)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else
                player.setDataSource(currentItem.location);
            // The state is set before prepareAsync, so onPrepared always finds Preparing to move
            // on from.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any failure while setting the source or starting preparation goes through fail,
            // which stops and reports the track.
            fail();
        }
    }

    private void pause() {
        // Only a playing track can be paused; a PAUSE while preparing or stopped is ignored.
        if (state != State.Playing)
            return;
        player.pause();
        setState(State.Paused);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        setNowPlayingText("");
        // This ends the started service; screens that are still bound keep it alive.
        stopSelf();
    }

    // Stops and tells the screens which track could not be played
    private void fail() {
        // The title is read before stop, because stop empties nowPlayingText.
        String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        sendLocalBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the repeat and shuffle rules, or stops after the current track when asked. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The flag applies to one track only and is reset once it has been used.
        if (stopAfterCurrent) {
            stopAfterCurrent = false;
            stop();
        } else if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        sendLocalBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        // The state is mirrored into the playlist so screens that read the shared playlist see it
        // too.
        if (playlist != null)
            playlist.state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
        // Playing keeps the service in the foreground with an ongoing notification; Paused leaves
        // the foreground but keeps a notification the user can dismiss; Stopped removes the
        // notification.
        if (newState == State.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState == State.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped)
            stopForeground(true);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, like the PLAYLIST_LOADED filter and the cache
        // services' replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Tapping the notification opens the screen that owns the playlist
    private Notification buildNotification() {
        // The icon shows play while playing and pause otherwise, and only a playing notification
        // is ongoing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText((playlist != null) ? playlist.title : null)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(isPlaying())
                .setShowWhen(false);
        // A content intent is added only when the playlist names its owner screen; on API 23 and
        // above the PendingIntent is immutable.
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return builder.build();
    }
}
