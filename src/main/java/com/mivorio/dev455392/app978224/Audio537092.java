/*
 * Runs a music screen that lists the tracks of one playlist and drives a bound AudioService to
 * play them. It redraws the seek bar, time labels, title and play/pause buttons from the service's
 * local broadcasts. The playlist is either built at once from four resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio537092_PlaylistManager, which answers
 * through broadcasts that PlaylistManagerReceiver turns into a new list for the service. onStart
 * binds the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so calls on audioService check it for null first. Long-press entries set a
 * track as ringtone, notification or alarm sound after the write-settings and then the storage
 * permission, and a track-info request runs from a progress dialog into an info dialog whose
 * fields survive recreation in the saved-state bundle.
 */
package com.mivorio.dev455392.app978224;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev455392.app978224.Playlist.RepeatMode;
import com.mivorio.dev455392.app978224.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Listens for clicks on its own transport buttons and for the adapter's track taps and
 * context-menu requests, so every user action on the screen arrives through a method of this
 * class.
 */
public class Audio537092 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker parentHelper = new MivorioActivity.ReachabilityChecker();

    /**
     * Set only when onToolbarSwatchReady gets a swatch other than white, and then painted onto the
     * controls strip.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle, and several paths compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;

    /**
     * -1 means the label index has not been looked up yet; onCreate fills it once, and the share
     * paths use it for their fallback text.
     */
    int appLabelId = -1;
    /**
     * Bundle key under which lastFailedLocation is saved and restored.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Operation code (one of the three SET_*_PERMISSION_REQUEST_CODE values) that waits for a
     * permission or a settings screen to come back; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track that the pending operation applies to; set and cleared together
     * with pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Filled in by playbackConnection from the binder's service reference and cleared in
     * onDestroy, so it is null before the first connection.
     */
    private AudioService audioService;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Null while the playlist manager is still loading or expanding. It is replaced by the
     * broadcast receiver, or by the service's own instance when onServiceConnected finds a list
     * with the same id.
     */
    private Playlist playlist;
    /**
     * One Toast kept for the whole screen, so fast repeated toggles change its text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection; each use below checks it for null and falls back to sending an
     * intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private InfoLoader infoLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track list comes from the playlist manager rather than straight from the
     * resource arrays. It is saved in the bundle so a recreated screen does not recompute it while
     * the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop so its background loop stops at its next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Starting tint for the controls until applyToolbarColors replaces it with a theme or swatch
     * color.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons in their off state; derived from primaryColor in
     * applyToolbarColors.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onStop's unbind; onServiceDisconnected also clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind a second time while a connection is
     * still pending; cleared together with serviceBound in onStop.
     */
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once both the playlist and the service are present, in
     * refreshPlaylistView or onServiceConnected, and then the flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * The four flags below gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configurationChanging;
    /**
     * These three codes double as operation ids: requestStorageAndSave switches on them, and they
     * are passed as permission request codes so onRequestPermissionsResult can tell the operations
     * apart.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Flipped by each run of the blink runnable to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Track index taken from the launching intent; -1 means none. It is consumed once by
     * refreshPlaylistView or onServiceConnected, whichever first has both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog, restored after the description is laid out and
     * reset to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * The six track-info strings are what onPrepareDialog shows; each empty or null string hides
     * its heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched; non-null means a request is in flight. It is saved in the
     * bundle so a recreated screen resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem, cancelled by the progress dialog's cancel listener or in
     * onDestroy.
     */
    InfoTask infoTask;
    /**
     * Stream location compared by isUrlChanged; declared volatile, so a write on any thread is
     * seen by the UI thread's read.
     */
    volatile String lastFailedLocation;
    /**
     * True while the info dialog is open; OK and cancel clear it, and onCreate uses it to force a
     * fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Asks the shared checker whether the parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array rather than code, so they can change
        // without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio537092_activity_title);
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so the superclass's handling of leaving the screen does not
     * run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent, and then
     * chooses where the playlist comes from. That order matters because the playlist choice reads
     * showingTrackInfo and needCacheLoad restored just before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio537092_activity_title);

        // The controls are swapped in from a stub; NO_ID keeps whatever id the inflated layout
        // declares, and the stub is hidden if inflation gives no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them on every
        // state change; the null checks let that method fill them lazily too.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // The list has no null check here, so the layout must contain this view; later code calls
        // getAdapter on it directly.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, since -1 marks the field as unset.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelIndex(this);
        }

        // needCacheLoad becomes true when the info dialog was open or a fetch was pending; further
        // down it shortens the load's max age to 0.
        boolean needCacheLoad = false;
        if (savedInstanceState != null) {
            needCacheLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needCacheLoad;
            // The saved location lets isUrlChanged keep skipping a stream fetch after a rotation.
            lastFailedLocation = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needCacheLoad = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text right away redraws the title before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read on the first start only: a screen made anew, as on rotation, has already played it.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here so only later code can ask for the first track to autoplay.
        autoPlayPending = false;

        // While the manager is busy, no new request is sent; a fresh start only works out whether
        // a refresh item is needed, and a running expansion gets the spinner.
        if (Audio537092_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio537092_track_types, R.array.Audio537092_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio537092_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        else {
            // With the manager idle, an expandable list is loaded from its file with a maximum age
            // of 86400000 ms (one day), or 0 when the info dialog was open or a fetch was pending.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio537092_track_types, R.array.Audio537092_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || needCacheLoad) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                // A plain list is built at once from the four parallel resource arrays under the
                // same storage key that expandPlaylist uses, so both paths address the same stored
                // playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = "Audio537092/playlist_2";
                builder = builder.addTracks(
                        this,
                        R.array.Audio537092_track_files,
                        R.array.Audio537092_track_titles,
                        R.array.Audio537092_track_descriptions,
                        R.array.Audio537092_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded only when a default display is returned.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White is the sentinel that makes applyToolbarColors use the theme's foreground color.
        applyToolbarColors(Color.WHITE);
    }

    private int displayRotation = -1;

    /**
     * Recomputes the two tints and repaints every control. White means take primaryColor from the
     * toolbar theme; any other value is used as is. secondaryColor starts as primaryColor and
     * becomes the theme's tint of it when the theme attribute exists. Buttons, title and times get
     * primaryColor, while shuffle and repeat get secondaryColor, the color that updateShuffleIcon
     * and updateRepeatIcon use for their off state.
     */
    private void applyToolbarColors(int swatchRgb) {
        if (swatchRgb == Color.WHITE) {
            int type = ThemeUtils.getThemeAttrResource(Audio537092.this, R.attr.toolbar_theme);
            if (type != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, type));
            }
        } else {
            primaryColor = swatchRgb;
        }
        this.secondaryColor = primaryColor;
        int type = ThemeUtils.getThemeAttrResource(Audio537092.this, R.attr.toolbar_theme);
        if (type != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, type), primaryColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(primaryColor);
        }
    }

    /**
     * A white swatch leaves the controls background alone; the body text color is always passed on
     * as the tint for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        if (swatchRgb != Color.WHITE) {
            controlsBackgroundColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(bodyTextRgb);
    }

    /**
     * Each start reads the player type, binds the service unless bound or already binding, and
     * registers three local receivers once, since onStop nulls them. The closing updatePlaybackUi
     * draws the idle "no track" state until onServiceConnected redraws it.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev455392.app978224.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // One receiver covers the service's state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter actionsFilter = new IntentFilter("com.mivorio.dev455392.app978224.broadcast.STATE_CHANGED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.broadcast.POSITION_CHANGED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.broadcast.TRACK_CHANGED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.broadcast.ERROR");
            actionsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionsFilter);
            }
        }

        // SetRingtoneService reports success or error on these two actions after setTrackAs starts
        // it.
        if (ringtoneReceiver == null) {
            IntentFilter actionsFilter = new IntentFilter("com.mivorio.dev455392.app978224.SetRingtoneService.RINGTONE_SET");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.SetRingtoneService.ERROR");
            actionsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, actionsFilter);
            }
        }
        // The playlist manager's load, save, expand and error results all arrive through this
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter actionsFilter = new IntentFilter("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionsFilter.addAction("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.ERROR");
            actionsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionsFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Runs only after a stop, and only for an expandable list: a status of EXPANDED starts
     * expanding again, and SAVED asks for a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio537092_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll and current track before the screen can be killed, and clears the
     * configuration-change mark set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then stops the sync
     * task, unbinds and unregisters. The cached title view and seek bar are dropped, so the next
     * updatePlaybackUi and setTrackTitle find fresh views, and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio537092_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels any track-info fetch before the activity goes away, and drops pendingItem and the
     * service reference it holds.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info request, the dialog flag and fields, the refresh flags and the status text.
     * The scroll offset is read from the live view only while the dialog is showing; otherwise the
     * key is absent and onCreate's getInt defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem theItem = pendingItem;
        if (theItem != null) {
            outState.putParcelable("GettingTrackInfo", theItem);
        }
        outState.putString(LAST_BAD_HTML, lastFailedLocation);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist that has modes, storage key and owner but no tracks, then sends
     * the four resource-array ids and the file name so the service can fill it. The result comes
     * back as PLAYLIST_EXPANDED, which stops the spinner started here; SAVE_AFTER_EXPANDING asks
     * the manager to write the file too.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio537092_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio537092/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio537092_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537092_track_files);
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537092_track_titles);
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537092_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537092_track_types);
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME", "Audio537092_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Turns the playlist manager's broadcasts into UI updates: a loaded or expanded list replaces
     * the current one, a missing file triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This must be computed before the playlist field is replaced below, because hasSameId()
            // compares the service playlist against the old list.
            if ("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean atCurrentTrack = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        atCurrentTrack = true;
                    }
                    else {
                        if (audioService.getPlaylist().hasSameId(playlist)) {
                            atCurrentTrack = true;
                        }
                    }
                }
                // Modes are read before the swap so the user's saved choices override whatever the
                // loaded file holds.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio537092_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncPlaylistState moves the service's current track and state onto the new
                    // list; the atCurrentTrack block below hands it over again and clears the
                    // pending track action.
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list, with the user's modes, is written back through the
                    // manager's save action.
                    savePlaylistFile();
                    if (atCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingTrackAction = 0;
                    }
                    updatePlaybackUi();
                    // A playlist loaded while this list is paused in the service restarts the
                    // blinking time label.
                    if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused)) {
                        blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored file was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, except the file is not saved here, since
                // expandPlaylist asked the manager to save after expanding, and the spinner is
                // stopped.
                boolean atCurrentTrack = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        atCurrentTrack = true;
                    }
                    else {
                        if (audioService.getPlaylist().hasSameId(playlist)) {
                            atCurrentTrack = true;
                        }
                    }
                }
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio537092_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (atCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingTrackAction = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name maps to PlaylistStatus with valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // changes the UI.
                String statusStr = intent.getStringExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    // and hands the playlist to the service, unless the service plays another playlist.
    private void syncPlaylistState(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to carry over; a null service playlist
        // skips straight to handing the new list over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service still holds the activity's current list, its index is taken as
                // already right; a list with another id is left alone and the new list is not
                // handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item still matches the service's
                    // current item; otherwise the current item is searched by identity, then by
                    // location. For example, if the service's current item sits at index 5 of the
                    // new list, the new list's current index becomes 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem newCurrent = audioService.getCurrentItem();
                        if (newCurrent != null) {
                            currentTrackIndex = newPlaylist.indexOfItem(newCurrent);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfLocation(newCurrent.location);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied so the list and its adapter show the
                // right playing mark.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingTrackAction = 0;
        }
    }

    /**
     * Attaches the list to the adapter, creating the adapter the first time, and restores the
     * saved scroll. When both the playlist and the service exist it plays an autoplay request, but
     * only if the service is stopped, or paused on another playlist. autoPlayTrack is consumed
     * whether or not it played; without a service both requests wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio537092));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean atCurrentTrack = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !atCurrentTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean atCurrentTrack = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !atCurrentTrack)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes, which the adapter can report for a row without a position, are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's cursor, then asks the service to play the adapter's item at that index. The
     * service gets this list and a cleared pending action and stop-after-current flag first.
     * Nulling trackTitleView forces updatePlaybackUi to write the new title. When not bound, the
     * same intent binds and onServiceConnected redraws; otherwise the UI is redrawn now. Without
     * an item or a service, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingTrackAction = 0;
                audioService.setStopAfterCurrent(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev455392.app978224.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shared-preferences file that holds the repeat and shuffle choices, separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app978224.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the list, redraws the icon, and stores the mode name
     * with commit, which writes before returning, so getRepeatMode reads it back at once. An empty
     * or null toast string shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastStr) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastStr != null) && (toastStr.length() > 0)) {
            showToast(toastStr);
        }
    }

    /**
     * The activity's list is shuffled first. The service's list is shuffled only when its order
     * differs from the activity's, so when both fields hold one object, which onServiceConnected
     * can set up, it is shuffled just once. The choice is stored like the repeat mode.
     */
    private void setShuffleMode(ShuffleMode mode, String toastStr) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean listsMatch = (playlist != null) ? current.hasSameOrder(playlist) : false;
                if (!listsMatch) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((toastStr != null) && (toastStr.length() > 0)) {
            showToast(toastStr);
        }
    }

    /**
     * The stored choice wins: loadSavedRepeatMode gives OFF when nothing is stored, so the list,
     * service and OFF fallbacks are reached only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeStr);
        }
        return repeatMode;
    }

    /**
     * The shuffle choice is stored under the key "PLAYLIST_MODE", not a shuffle-named key;
     * setShuffleMode writes the same key.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeStr);
        }
        return shuffleMode;
    }

    private static final String AUDIO_LIST_PREF = "listIndex";

    /**
     * Scrolls to the first row that saveListPosition recorded, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(AUDIO_LIST_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, with -1 (no row fully visible) stored as 0, and, when a
     * playlist exists, its state name and current index. The index variable is reused for the
     * current track after the scroll row is written.
     */
    private void saveListPosition() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(AUDIO_LIST_PREF, index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        index = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", index);
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is true, and a spinner requested earlier is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem smItem = menu.findItem(R.id.shuffle_mode);
        if (smItem != null) {
            SubMenu submenu = smItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem smSelected = submenu.findItem(menuItemId);
                if (smSelected != null) {
                    smSelected.setChecked(true);
                }
            }
        }
        MenuItem rmItem = menu.findItem(R.id.repeat_mode);
        if (rmItem != null) {
            SubMenu submenu = rmItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem smSelected = submenu.findItem(menuItemId);
                if (smSelected != null) {
                    smSelected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so the superclass also receives them; the repeat
     * choices apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, unless it is the no_track string,
            // followed by a shareable location. Without a prepared service it uses the list's
            // current item, and last of all the app label.
            String nowPlayingText =  "";
            if ((audioService != null) && (audioService.isPrepared())) {
                final String playingStr = audioService.getNowPlayingText();
                if ((playingStr != null) && (playingStr.length() > 0) && !playingStr.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, playingStr);
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if ((nowPlayingItem != null) && (nowPlayingItem.hasShareableLocation())) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += nowPlayingItem.location;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            String eventName = getEventName();
            String eventLabel = getActivityTitleForAnalytics();
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setTrackAs needs it to write the
     * sound file.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service is playing a list with the same id as this screen's; receivers and
     * controls use it to ignore playback of other playlists.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * The group id picks the action and the item id carries the track index, which
     * onContextItemSelected reads back. The info entry is added only for an existing item, and the
     * ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int mi) {
        if ((playlist != null) && (playlist.isValidIndex(mi))) {
            AudioItem item = playlist.getItem(mi);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, mi, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, mi, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, mi, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, mi, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, mi, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track index, so such items go straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int mi = item.getItemId();
        if (mi == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        // Group ids are set in onCreateTrackContextMenu and select the action, while the item id carries
        // the playlist index of the long-pressed track.
        switch (item.getGroupId()) {
            // Groups 1 to 3 differ only in their operation code; when settings cannot be written
            // the user is first sent to the system screen, and onActivityResult continues to the
            // storage step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(SET_RINGTONE_PERMISSION_REQUEST_CODE, mi);
                    } else {
                        requestWriteSettingsAndSet(SET_RINGTONE_PERMISSION_REQUEST_CODE, mi);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, mi);
                    } else {
                        requestWriteSettingsAndSet(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, mi);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(SET_ALARM_PERMISSION_REQUEST_CODE, mi);
                    } else {
                        requestWriteSettingsAndSet(SET_ALARM_PERMISSION_REQUEST_CODE, mi);
                    }
                }
                handled = true;
                break;
            // Shares one track's description rather than the playing one, falling back to the app
            // label when the text is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(mi);
                        if (shareItem != null) {
                            String nowPlayingText = getNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mi);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                handled = true;
                break;

            // Queues a download that plays the track when done, for downloadable items that are
            // not live streams. The PendingIntent asks AudioService to play this index of this
            // playlist and carries a second PendingIntent that reloads the playlist file first.
            // Each gets its own request code from RequestCodes.next(), so the system keeps them
            // apart instead of reusing one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mi);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        int cookie = RequestCodes.next();
                        PendingIntent pi;
                        Playlist p;
                        String title;
                        {
                            p = playlist;
                            title = audioItem.title;
                        }
                        {
                            Intent tapIntent = new Intent("com.mivorio.dev455392.app978224.audio.action.PLAY", null, this, AudioService.class);
                            tapIntent.putExtra("com.mivorio.dev455392.app978224.extra.TRACK_INDEX", mi);
                            tapIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                tapIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYLIST_ID", p.id);
                            }
                            tapIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYLIST_MANAGER_PREFIX", Audio537092_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                tapIntent.putExtra("com.mivorio.dev455392.app978224.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio537092_PlaylistManager.createLoadIntent(this, "Audio537092_playlist.json");
                            tapIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            pi = PendingIntent.getService(this, cookie, tapIntent, 0);
                        }
                        // With the cache service bound the download is queued directly; otherwise
                        // the same request goes to AudioCacheService as a DOWNLOAD intent with
                        // AUTOPLAY set.
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.location, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app978224.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app978224.extra.FROM_URI", audioItem.location);
                                downloadIntent.putExtra("com.mivorio.dev455392.app978224.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app978224.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            String eventName = getEventName();
                            String eventLabel = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            // Same download as group 11 but without a play-when-done intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mi);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.location);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app978224.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app978224.extra.FROM_URI", audioItem.location);
                            downloadIntent.putExtra("com.mivorio.dev455392.app978224.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(mi);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.location);
                        }
                    }
                }
                handled = true;
                break;
            case 14:
                playTrack(mi);
                String eventName = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15: {
                playTrack(mi);
                String eventName2 = getEventName();
                String eventLabel2 = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Pauses only when the long-pressed row is the current track of the list the service
            // is playing.
            case 16: {
                if (audioService != null) {
                    boolean atCurrentTrack = (playlist != null) ? ((playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrentIndex(mi))) : false;
                    if (atCurrentTrack) {
                        audioService.pendingTrackAction = 0;
                        audioService.setStopAfterCurrent(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
                break;
            }
            // Stops under the same current-track test as the pause entry.
            case 17: {
                if (audioService != null) {
                    boolean atCurrentTrack = (playlist != null) ? ((playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrentIndex(mi))) : false;
                    if (atCurrentTrack) {
                        audioService.pendingTrackAction = 0;
                        audioService.setStopAfterCurrent(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
                break;
            }
            // For the playing track the service seeks to 0 and the cached progress is reset; for
            // any other track only the cached progress is reset. The list is redrawn only when
            // something was reset.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    boolean atCurrentTrack = (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrentIndex(mi));
                    if (atCurrentTrack) {
                        audioService.pendingTrackAction = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getLocation(mi), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getLocation(mi), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Deletes the cached copy through the bound service, or by a DELETE intent when not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(mi);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.location);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev455392.app978224.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev455392.app978224.extra.FROM_URI", audioItem.location);
                            startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the operation and track, then asks whether to open the system write-settings screen
     * for this package. OK opens it for a result; cancel, the negative button or dismissing the
     * dialog clear the pending fields.
     */
    private void requestWriteSettingsAndSet(int operation, int mi) {
        pendingPermissionRequest = operation;
        pendingPermissionTrack = mi;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app978224"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio537092.this.pendingPermissionRequest = -1;
                                Audio537092.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio537092.this.pendingPermissionRequest = -1;
                        Audio537092.this.pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Sets the track at once when storage permission is granted. Otherwise it shows a rationale
     * dialog first if the system asks for one, or requests directly. The request code is the
     * operation code, so onRequestPermissionsResult knows which sound type to set.
     */
    private void requestStorageAndSave(final int operation, int mi) {
        pendingPermissionRequest = operation;
        pendingPermissionTrack = mi;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio537092.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio537092.this.pendingPermissionRequest = -1;
                                        Audio537092.this.pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio537092.this.pendingPermissionRequest = -1;
                                Audio537092.this.pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operation);
            }
        } else {
            // Pending fields are cleared after the immediate path too, so a later settings result
            // cannot repeat the operation.
            switch (operation) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setTrackAs(mi, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setTrackAs(mi, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST_CODE:
                    setTrackAs(mi, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing is always allowed there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button id it is given.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the first result is checked, since one permission is requested. For example, code 2
     * with a granted result sets the pending track as the notification sound. The pending fields
     * are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The settings screen returns no grant, so permission is checked again; when it is allowed,
     * the pending operation goes on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Now we can set/save the ringtone/etc.
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    requestStorageAndSave(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refuses with a toast when storage is not mounted, there is no playlist, the index is not
     * valid, the item is a live stream, or a ringtone is asked for on a device with no phone.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back through SetRingtoneReceiver.
     */
    private void setTrackAs(int mi, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(mi)) {
                    item = playlist.getItem(mi);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeStr = getTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeStr), Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app978224.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app978224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app978224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeStr = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String ringtoneTypeStr;
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_RINGTONE):
                ringtoneTypeStr = getString(R.string.ringtone);
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                ringtoneTypeStr = getString(R.string.notification_sound);
                break;
            case (RingtoneManager.TYPE_ALARM):
                ringtoneTypeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return ringtoneTypeStr;
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, adds the location when
     * it is shareable, and wraps it in listening_to. For example, title "Song", album "Live" and
     * artist "Band" give "Song (Live, Band)"; with no album it is "Song (Band)". An item without a
     * title is described by its location alone.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = false;
                boolean includeArtist = false;
                boolean includeYear = false;
                if ((album != null) && (album.length() > 0)) {
                    includeAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    includeArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    includeYear = true;
                }
                if (includeAlbum || includeArtist || includeYear) {
                    title += " (";
                    if (includeAlbum) {
                        title += album;
                        if (includeArtist) {
                            title += ", " + artist;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeArtist) {
                        title += artist;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableLocation()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.location;
                }
                nowPlayingText = title;
            } else {
                String streamUrl = item.location;
                if ((streamUrl != null) && (streamUrl.length() > 0)) {
                    nowPlayingText = item.location;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Play hands this list to the service and starts at its current index, or 0 without a list.
     * Prev and next go through the service only while this list is playing; otherwise they move
     * the list cursor locally and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingTrackAction = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev455392.app978224.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String eventName = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings cache records in line with the files on disk and with what the service is playing,
     * returning true when any record changed so onPostExecute redraws the list. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio537092 activity;

        @Override
        protected Boolean doInBackground(Object[] objects) {
            boolean result = false;
            final Playlist playlist = activity.playlist;
            if (playlist == null) {
                return result;
            }
            if (activity.audioCacheService == null) {
                return result;
            }
            // Both flags are read once per run; a file counts as present only while Wi-Fi is
            // connected.
            boolean wifi = ConnectivityUtils.isWifiConnected();
            boolean network = ConnectivityUtils.isAvailable();

            if (activity.audioService != null) {
                // When another list plays, currentItem is the none placeholder and the
                // current-track branches below are skipped.
                boolean atCurrentTrack = (activity.playlist.hasSameId(activity.audioService.getPlaylist()));
                AudioItem currentItem = (atCurrentTrack) ? activity.audioService.getCurrentItem() : AudioItem.none();
                final int size = activity.playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        return result;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String key = item.location;
                    boolean currentTrack = item.matches(currentItem);
                    if (activity.audioCacheService.isCached(key)) {
                        boolean downloaded;
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        // A record marked present loses the mark unless the file exists with Wi-Fi
                        // connected.
                        if (cacheItem.present) {
                            downloaded = (wifi && activity.cachedFileExists(cacheItem.fileName));
                            if (!downloaded) {
                                activity.audioCacheService.setItemPresent(key, false);
                                result = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            downloaded = (wifi && activity.cachedFileExists(cacheItem.fileName));
                            if (downloaded) {
                                activity.audioCacheService.setItemPresent(key, true);
                            } else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                            }
                            result = true;
                        }
                        // This status is the one read before the updates above; queued items start
                        // downloading when any network is available, except live streams.
                        CacheItem.Status status = cacheItem.status;
                        if (network && (status == CacheItem.Status.QUEUED)) {
                            if (item.isDownloadable()) {
                                boolean alreadyLive = item.type.isLiveStream();
                                if (!alreadyLive) {
                                    activity.audioCacheService.download(item.location);
                                }
                            }
                        } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                            if (!atCurrentTrack || !currentTrack) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                    }
                    // The current track's record is set from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused.
                    if (atCurrentTrack && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                            }
                            result = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                boolean downloaded;
                final int size = activity.playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        return result;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String key = item.location;
                    if (activity.audioCacheService.isCached(key)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        if (cacheItem.present) {
                            downloaded = (wifi && activity.cachedFileExists(cacheItem.fileName));
                            if (!downloaded) {
                                activity.audioCacheService.setItemPresent(key, false);
                                result = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            downloaded = (wifi && activity.cachedFileExists(cacheItem.fileName));
                            if (downloaded) {
                                activity.audioCacheService.setItemPresent(key, true);
                            } else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * A cancelled task skips the redraw; a false result means nothing changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }
            if (result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app978224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app978224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's list. A state change
     * updates buttons, progress and blinking and then redraws all rows so each row's playing mark
     * follows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev455392.app978224.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app978224.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app978224.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and puts progress back to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        blinkController.start();
                        break;
                    // The seek bar is looked up again because onStop drops the cached one; the
                    // title is cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Sync up all the playlist items for current playing status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app978224.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while a seek bar is cached, in milliseconds for
                // both the bar and the label.
                if (seekBar != null) {
                    int millis = intent.getIntExtra("com.mivorio.dev455392.app978224.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                }
            } else if ("com.mivorio.dev455392.app978224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped and the title is not already no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app978224.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app978224.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app978224.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app978224.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Before the menu exists there is no item to expand, so the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared in every case, so a menu created later does not start a spinner.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. When this list is not playing, everything is reset to
     * the idle "no track" state. Otherwise the bar's maximum becomes the duration, position and
     * total replace -1 with 0:00, the one-second updater starts while playing, and a new seek
     * listener is installed. The title is rewritten only when the view was dropped or shows
     * nothing useful.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || (!isPlaylistPlaying())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int total = audioService.getDuration();
                seekBar.setMax(total);
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int millis = audioService.getCurrentPosition();
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormatter.format(total));
                } else {
                    setTotalTime("0:00");
                }
                // progressUpdater posts itself again each second while the service plays, so one
                // post here keeps the bar moving.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on this list's playback; the time
                    // label follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean atCurrentTrack = isPlaylistPlaying();
                            if (atCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Callbacks for the playback service binding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder and redraws. An empty service is given this list; a
        // service already holding a list with the same id lends that instance to the screen and
        // the adapter, so both work on one object. Autoplay requests held back until now are
        // played last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.State.Paused)) {
                blinkController.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingTrackAction = 0;
                    audioService.setStopAfterCurrent(false);
                } else {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingTrackAction = 0;
                        audioService.setStopAfterCurrent(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy or the
        // next connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service binding; this connection clears infoLoader on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The shared cache file is switched to first, and this screen's own cache file is then
        // merged into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio537092_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * show means playing: pause is visible and play is gone. It is forced to false when the
     * service is not playing this list, so another playlist's playback always shows the play
     * button here.
     */
    private void setPlayPauseVisible(boolean show) {
        show = show && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static final String PLAYLIST_FILENAME = "Audio537092_playlist.json";

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list instead.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.action.LOAD", null, this, Audio537092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to write is handed to the manager before
     * the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.action.SAVE", null, this, Audio537092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio537092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable and uses the strong tint; any other mode resets to the
     * plain shuffle icon with the muted tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use primaryColor,
     * while OFF and any other mode use secondaryColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * The Toast is created once with empty text and reused, so a new message replaces the one on
     * screen.
     */
    private void showToast(String toastStr) {
        if ((toastStr != null) && (toastStr.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio537092.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastStr);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; calls before the controls exist do nothing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and can
     * be restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs the time label to have been found; it ends with the label visible whatever phase the
     * blink was in.
     */
    private void stopBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it plays, moving the bar and the time label; when
     * playback stops, no new post is made and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getCurrentPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setCurrentTime(TimeFormatter.format(millis));
                    } else {
                        seekBar.setProgress(millis);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time label between visible and invisible; the controller decides
     * when runs happen.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Can be called from a fetch callback, so the dialog work is posted to the UI thread. The
     * request is marked finished at once. Without loaded data only the item's title is shown; with
     * it, the stream title follows two line separators, for example "Radio", a blank line and then
     * "Song", and the status, listener and bitrate lines fill the stream section.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadedItem loadedItem) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    if ((loadedItem == null) || (loadedItem == LoadedItem.empty())) {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (loadedItem.getTitle().length() > 0) {
                            trackTitle = audioItem.title + newline + newline + loadedItem.getTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }

                        trackShoutcast = getString((loadedItem.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, loadedItem.currentListeners, loadedItem.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, loadedItem.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, loadedItem.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, loadedItem.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    boolean doLoad = isUrlChanged(audioItem.location);
                }
            });
        }
    }

    // Ends the track-info request, so a later one can start.
    static void finishTrackInfoRequest(Audio537092 activity) {
        // Clearing both fields lets onPrepareDialog start another fetch.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    // The track info dialog opens scrolled to the top for a new track.
    static void resetTrackInfoScroll(Audio537092 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Drops the previous track's dialog, so showing it builds and prepares it with the new fields.
    static void prepareTrackInfoDialog(Audio537092 activity) {
        activity.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * A null location never counts as changed; for example, if the last failed location is "s" and
     * the item's location is "s", this returns false and no fetch is made.
     */
    private boolean isUrlChanged(String url) {
        return ((url != null) && (!url.equals(lastFailedLocation)));
    }

    /**
     * Each dialog is built once per id until removeDialog drops it. The info dialog keeps its
     * inflated view in trackInfoView, and OK or cancel clear showingTrackInfo so a recreated
     * screen does not reopen it. Cancelling the progress dialog stops a running fetch and removes
     * the dialog; with no fetch running it does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio537092.this.infoTask != null) {
                            Audio537092.this.infoTask.cancel(true);
                            Audio537092.this.infoTask = null;
                            Audio537092.this.pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the info dialog always shows the current fields. Each section's
     * heading, divider and text appear only for non-empty text. For the progress dialog it starts
     * the fetch for pendingItem, or drops the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    titleTextView.setText(trackTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description is laid out, and
                    // it reads the field at that moment.
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio537092.this.trackInfoScrollY);
                            }
                        });
                    }
                    // The method ends after the description, which is the last section.
                    return;
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item == null) {
                // With nothing to fetch, as after restoring without a pending item, removal is
                // posted rather than done inside the prepare callback.
                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });
                }
            } else {
                if (item.type.isLiveStream()) {
                    // Stream metadata is fetched only for a URL other than lastFailedLocation. A match
                    // shows the basic info without a network request.
                    boolean doLoad = isUrlChanged(item.location);
                    // pendingItem is set again so the fetch survives a recreation; the listener
                    // shows the result when it arrives.
                    if (doLoad) {
                        pendingItem = item;
                        Audio537092StreamInfoListener callback = new Audio537092StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.location);
                    } else {
                        showTrackInfo(item, LoadedItem.empty());
                    }
                } else {
                    // Non-stream items are read either as an app asset through a file descriptor
                    // or, otherwise, from their location.
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String assetPath = item.location;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // An asset inside a playlist folder is opened by its joined path. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3". A
                            // playlist still loading after a rotation has none yet.
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new LoadFailureRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.location);
                    }
                }
            }
        }
    }

    /**
     * Holds the screen weakly, so a fetch that outlives it does not keep it in memory; a result
     * arriving after the screen is gone is dropped.
     */
    static class StreamInfoListener {
        private WeakReference<Audio537092> mTarget;
        private AudioItem mItem;

        StreamInfoListener(Audio537092 target, AudioItem item) {
            mTarget = new WeakReference<Audio537092>(target);
            mItem = item;
        }

        void onResult(LoadedItem loadedItem) {
            Audio537092 activity = mTarget.get();
            if (activity != null) {
                activity.showTrackInfo(mItem, loadedItem);
            }
        }
    }

    /**
     * mode records the outcome: 1 while waiting, 2 when data arrived, 3 when the loader returned
     * null. onLoaded posts an InfoRunnable that acts on it on the UI thread.
     */
    protected class TrackInfoCallback extends InfoTask.Callback {
        int mode = 1;
        LoadedItem loadedItem;
        AudioItem audioItem;
        Audio537092 owner;

        TrackInfoCallback(Audio537092 owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        protected void onLoaded(LoadedItem loadedItem) {
            this.loadedItem = loadedItem;
            this.mode = (loadedItem != null) ? 2 : 3;
            if (owner.handler != null) {
                owner.handler.post(new InfoRunnable(owner,this));
            }
        }
    }

    /**
     * Runs on the UI thread and shows the result or the failure for the callback's mode; mode 1
     * does nothing. The callback is dropped after use, so running it again does nothing.
     */
    static class InfoRunnable implements Runnable{
        private WeakReference<Audio537092> mTarget;
        private TrackInfoCallback mCallback;

        InfoRunnable(Audio537092 target,TrackInfoCallback callback) {
            mTarget = new WeakReference<Audio537092>(target);
            mCallback = callback;
        }

        @Override
        public void run() {
            Audio537092 activity = mTarget.get();
            if (activity != null) {
                if (mCallback != null) {
                    switch (mCallback.mode) {
                        case 1:
                            break;
                        case 2:
                            activity.showTrackInfo(mCallback.audioItem, mCallback.loadedItem);
                            mCallback = null;
                            break;
                        case 3:
                            activity.loadFailed(mCallback.audioItem);
                            mCallback = null;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; the item is dropped after the first run, so failure
     * handling happens once.
     */
    static class LoadFailureRunnable implements Runnable{
        private WeakReference<Audio537092> mTarget;
        private AudioItem mItem;

        LoadFailureRunnable(Audio537092 target,AudioItem item) {
            mTarget = new WeakReference<Audio537092>(target);
            mItem = item;
        }

        @Override
        public void run() {
            Audio537092 activity = mTarget.get();
            if (activity != null) {
                if (mItem != null) {
                    activity.loadFailed(mItem);
                    mItem = null;
                }
            }
        }
    }

    /**
     * Shows the info dialog with only the item's own title and description, after closing the
     * progress dialog and ending the request.
     */
    private void loadFailed(final AudioItem item) {
        pendingItem = null;
        removeDialog(PROGRESS_DIALOG_ID);
        trackTitle = item.title;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG_ID);
    }
}
