/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar), with playback handed to a bound AudioService.
 * onStart binds the service and registers three local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. The playlist is built from resource arrays, or, when expandable,
 * loaded, expanded and saved by Audio537098_PlaylistManager, which answers by broadcast and a
 * static handoff. The playlist and audioService fields join these paths, and a long-press menu
 * adds sharing, track info, cache downloads and system sounds.
 */
package com.mivorio.dev455392.app978224;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons and receives row taps and row
 * context-menu requests from PlaylistAdapter, so all three paths end in the same playTrackAt and
 * context-menu handlers below.
 */
public class Audio537098 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" key on each call.
	 */
	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
	private static boolean defaultFlag = true;
	/**
	 * Holds the last real swatch color from onToolbarSwatchReady; it stays unset when the swatch
	 * arrives as -1.
	 */
	private int toolbarSwatchColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable accepts the track type and file arrays. It switches the
	 * playlist source from an in-place build to the playlist manager service, and it survives
	 * recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
	 * expandable playlists and saved in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, or when the refresh item was removed; showRefreshIcon falls
	 * back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When true, the next service connection or adapter refresh starts track 0, provided the
	 * service is stopped or paused on another playlist (adapter path) or unconditionally
	 * (connection path).
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a retained instance during a configuration change, and
	 * cleared again on the following onPause.
	 */
	private boolean retainingInstance;

	/**
	 * All three receivers go through this manager, so they only see broadcasts sent inside this
	 * app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns playback broadcasts from AudioService into control-bar changes. It is created and
	 * registered in onStart and unregistered and dropped in onStop, so it only runs while the
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing a playlist with the same id as
			// this screen's, so playback of another list cannot overwrite this control bar.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev455392.app978224.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev455392.app978224.extra.STATE");
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing.
				AudioService.State state = AudioService.State.valueOf(stateStr);
				switch (state)
				{
				// A new track is starting: the position display resets to 0:00, blinking stops,
				// and the pause button shows because setPlayPauseVisible(true) only shows pause
				// for the current playlist.
				case Preparing:
					if (audioService != null)
						setStatusText(audioService.getNowPlayingText());
					setPlayPauseVisible(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// seekBar is nulled in onStop, so after a restart it may need to be found
					// again before it can be reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					stopBlinking();
					// The label is cleared on stop unless it already shows the no-track message,
					// which is kept.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setStatusText("");
					break;
				case Playing:
					// refreshPlayerUi reloads duration and position and starts the once-a-second
					// progress polling when the service is playing.
					refreshPlayerUi();
					setPlayPauseVisible(true);
					stopBlinking();
					break;
				case Paused:
					// Paused shows the play button and starts blinking the current-time view until
					// another state stops it.
					setPlayPauseVisible(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws all rows, so per-row state drawn by the adapter
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev455392.app978224.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// refreshPlayerUi sets from getDuration; a missing extra reads as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app978224.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev455392.app978224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev455392.app978224.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no-track message.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else
				{
					// While the service is stopped a real title is blanked, except when the label
					// still shows the no-track message; for example, label "no track" plus text
					// "Song" keeps "Song", while label "Other" plus text "Song" gives "".
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setStatusText(text);
			}
			else if ("com.mivorio.dev455392.app978224.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev455392.app978224.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the label unchanged.
				String error = intent.getStringExtra("com.mivorio.dev455392.app978224.extra.ERROR_MESSAGE");
				if (error != null)
					setStatusText(error);
			}
		}
	}

	/**
	 * Receives the two result actions of SetRingtoneService, registered in onStart with the same
	 * lifetime as the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app978224.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev455392.app978224.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager service's outcomes: loaded, not loaded, expanded, saved and
	 * error. The resulting playlist is fetched from the manager's static slot rather than from the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one; it is also true when the service has no playlist yet.
				boolean updateService = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				// Modes are read before the swap and stamped onto the loaded playlist, so a saved
				// file cannot override the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio537098_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the adapter refresh so the loaded list's current index
					// already matches the track the service is playing.
					syncLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is handed back to the manager for saving, with the
					// current modes and index applied.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingTrackAction = 0;
					}
					refreshPlayerUi();
					// Resumes the time blinking when the service sits paused on this playlist,
					// since refreshPlayerUi alone does not start it.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.State.Paused))
						startBlinking();
				}
			}
			else if ("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handoff as the loaded case, but with no save (the expand request already
				// asked the manager to save) and no player refresh; the spinner is hidden even
				// when no playlist arrived.
				boolean updateService = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio537098_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingTrackAction = 0;
					}
				}
				hideRefreshIcon();
			}
			else if ("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// NOP
			}
			else if ("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra name carries the shorter PlaylistManager prefix, unlike the
				// action names; valueOf throws if the value is not a PlaylistStatus name.
				String statusString = intent.getStringExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Only an expansion failure ends the refresh spinner; the other error
						// statuses change nothing here.
						hideRefreshIcon();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker whether the parent screen can be reached, using the fixed
		// "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio537098_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// Called by the base activity; loads audio_main, which holds the list, the controls stub
		// and the ad container used below.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen in a fixed order: controls inflated, buttons wired, list set up, saved
	 * state restored, auto-play read, then the playlist loaded or built. Restoring comes first
	 * because the max age and the refresh flags depend on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio537098_activity_title);

		// Put the music controls into the inflation stub in the layout
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// setInflatedId(-1) leaves the inflated root with the id from its own layout instead
			// of replacing it.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View inflatedStub = controlsStub.inflate();
			if (inflatedStub == null)
				controlsStub.setVisibility(View.GONE);
		}

		// The fields are only looked up when still null, the same lazy pattern setPlayPauseVisible
		// uses later.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);

		// Create our layout manager, and have the recycler view get its layout from it
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appLabelIndex is chosen once per instance. It picks the app label used in share text when no
		// track text is available.
		if (appLabelIndex == -1)
			appLabelIndex = AppLabels.getLabelIndex(this);
		// Becomes true when a track-info fetch was in flight at save time; it forces a max age of
		// 0 for the playlist load below.
		boolean loading = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			lastFailedLocation = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
				loading = true;
			trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			// setStatusText writes the restored text into the title view and stores it back into
			// statusText.
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
		}

		// Get the track number to auto-play, if any
		Intent intent = getIntent();
		// -1 means no auto-play was requested. The track is started once the service is bound or
		// the list is refreshed. It is read on the first start only: a screen made anew, as on
		// rotation, has already played it.
		if ((intent != null) && (savedInstanceState == null))
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		// A recreated or fresh screen never starts with a pending track-0 auto-play.
		autoPlayPending = false;

		// Now load or create the playlist
		if (!Audio537098_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Skipped when the manager is already loading or expanding, as after a rotation; the
			// outcome then arrives through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio537098_track_types,
					R.array.Audio537098_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age passed is one day, 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when
				// the track info dialog is showing or its fetch was in progress.
				long maxAge = (!showingTrackInfo && !loading) ? (1L * 24L * 60L * 60L * 1000L) : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built here from the four resource arrays, under the
				// same storage key expandPlaylist uses, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.storageKey = "Audio537098/playlist_4";
				Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio537098_track_files,
						R.array.Audio537098_track_titles, R.array.Audio537098_track_descriptions,
						R.array.Audio537098_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On recreation the saved bundle already restored these flags, so they are only
			// computed on a first start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio537098_track_types,
						R.array.Audio537098_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is requested again when an expansion is still running, since the menu is
			// rebuilt after recreation.
			if (Audio537098_PlaylistManager.isExpanding(this))
				showRefreshIcon();
		}

		// Make the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create banner ad, if any.
		AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded for lastRotation; a null display leaves it at -1.
		if (display != null)
			lastRotation = display.getRotation();

		// Color.WHITE is the -1 sentinel, so the colors come from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Default colors for the controls: white with alpha 0xDF; they hold until applyToolbarColors
	 * replaces them.
	 */
	private int foregroundColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	// Passing -1 (Color.WHITE) takes the foreground color from the toolbar theme
	private void applyToolbarColors(int toolbarForegroundColor)
	{
		// Because the sentinel equals Color.WHITE, an explicit white foreground also takes the
		// theme path. If the theme attribute does not resolve (0), foregroundColor keeps its
		// previous value.
		if (toolbarForegroundColor == Color.WHITE)
		{
			int defaultTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
			if (defaultTheme != 0)
				foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, defaultTheme));
		}
		else
			foregroundColor = toolbarForegroundColor;

		// The tint starts as the foreground and is then derived from the theme; shuffle and repeat
		// use it to look dimmed while off, and updateShuffleIcon and updateRepeatIcon switch them
		// to the foreground when a mode is on.
		tintColor = foregroundColor;
		int defaultTheme = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
		if (defaultTheme != 0)
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, defaultTheme), foregroundColor);

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(foregroundColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(foregroundColor);
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorShuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleIcon != null)
			indicatorShuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorRepeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeatIcon != null)
			indicatorRepeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(foregroundColor);
	} // applyToolbarColors()

	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int toolbarForegroundColor)
	{
		// A value of -1 means no swatch, and the control bar background is left alone; the text
		// and icon colors are applied either way.
		if (swatchBackgroundColor != -1)
		{
			toolbarSwatchColor = swatchBackgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarColors(toolbarForegroundColor);
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binding, receiver registration and the first UI refresh all happen here, and onStop undoes
	 * each one, so a started activity has exactly one binding attempt and one registration per
	 * receiver.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding is set before bindService so a second onStart before
			// onServiceConnected does not bind twice; onStop clears both flags.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev455392.app978224.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is always sent; the playerType field read above is not used in the
			// intent.
			serviceIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver the
			// START action to onStartCommand.
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive updates from the audio service
		if (audioServiceReceiver == null)
		{
			// The filter lists every action AudioServiceReceiver handles; an action missing here
			// would never reach its branch.
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app978224.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app978224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app978224.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app978224.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app978224.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Receive ringtone actions from the SetRingtone service
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app978224.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app978224.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Receive playlist actions from the Playlist Manager service
		if (playlistManagerReceiver == null)
		{
			// The five playlist manager actions handled by PlaylistManagerReceiver; all use the
			// activity-specific prefix.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the service connects this shows the idle state: seek bar disabled, times at 0:00
		// and the no-track label.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are re-checked after the activity comes back from being
		// stopped.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio537098_PlaylistManager.getStatus(this);
			// An EXPANDED status starts another expansion, SAVED reloads with the one-day age
			// limit, and any other status does nothing.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			{
				if (status == PlaylistStatus.SAVED)
					loadPlaylist(1L * 24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The scroll position and current track are written on every pause, so they survive the
	 * process being killed afterwards.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is saving or expanding; an expansion saves its own
		// result.
		if (playlistExpandable && !Audio537098_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask  = null;
		}

		// Unbinding happens only after a completed bind, and both flags reset so the next onStart
		// binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Receivers are unregistered and nulled so onStart's null checks register them again on
		// return.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views stops broadcasts from updating detached views; the setters find the
		// views again on demand.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears any pending request, so a later menu build does not
		// show a stale one.
		hideRefreshIcon();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the fetch and clearing the item keeps a late result from posting dialogs to a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this destruction is a configuration change; the flag stays true until the
		// next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; a key's string value, not the
	 * constant's name, is what ties a save to a restore.
	 */
	private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVE_STATUS_TEXT = "StatusText";

	/**
	 * Saves the track-info dialog state and playlist flags, which onCreate restores before it
	 * decides how to load the playlist.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		AudioItem item = pendingTrackItem;
		// The item is saved only while a fetch is in flight; its presence on restore marks
		// onCreate's loading case.
		if (item != null)
			outState.putParcelable(SAVE_GETTING_TRACK_INFO, item);
		outState.putString(SAVE_LAST_BAD7_HTML, lastFailedLocation);
		outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view, since trackInfoScrollY is
		// only updated here.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. An empty seed
	 * carrying the storage key, modes and owner class is placed in the manager's static slot
	 * before startService, so the manager builds on it, and SAVE_AFTER_EXPANDING makes it save the
	 * result. The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio537098_PlaylistManager.class);
		Playlist.Builder seedBuilder = new Playlist.Builder(this);
		seedBuilder.storageKey = "Audio537098/playlist_4";
		seedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		seedBuilder.shuffleMode = getShuffleMode();
		seedBuilder.repeatMode = getRepeatMode();
		seedBuilder.ownerClassName = getClass().getName();
		Audio537098_PlaylistManager.setLoadedPlaylist(seedBuilder.build());
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio537098_track_files);
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio537098_track_titles);
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio537098_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio537098_track_types);
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME", "Audio537098_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIcon();
	}

	/**
	 * Creates the adapter on first use (activity as context, click and menu listener) and
	 * afterwards only swaps its playlist, then scrolls to the saved row and handles any pending
	 * auto-play.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio537098));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListIndex();
		if (playlist != null)
		{
			// Without a bound service, auto-play waits for onServiceConnected, which checks the
			// same fields.
			if (audioService != null)
			{
				// An explicit track plays only when the service is stopped, or paused on another
				// playlist, and it is consumed either way; for example, track 3 requested while
				// paused on this playlist is not played and autoPlayTrack becomes -1.
				if (autoPlayTrack >= 0)
				{
					boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
					if ((audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else
				{
					// With no explicit track, track 0 is considered only when autoPlayPending was
					// set, under the same stopped-or-paused-elsewhere rule.
					if (!autoPlayPending)
						return;
					boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
					if ((audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)))
						playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
		// ignored.
		if (index < 0)
			return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local current index first, then gives the service this playlist and a play request
	 * for the index. With no service, only the local index changes.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				// Sync the actual service
				audioService.setPlaylist(playlist);
				// Clearing the pending action and stop-after-current keeps an earlier request from
				// cutting short the newly chosen track.
				audioService.pendingTrackAction = 0;
				audioService.setStopAfterCurrent(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app978224.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling the title view makes the next setStatusText look it up again.
				trackTitleView = null;
				// The play intent doubles as the bind intent when the service is not bound yet;
				// otherwise the control bar refreshes at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlayerUi();
			}
		}
	}

	/**
	 * Private preferences holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the per-activity
	 * file that stores the list position.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev455392.app978224.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the stored
	 * preference, in that order; commit writes synchronously, and a non-empty info string is shown
	 * as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String info)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0)
			showToast(info);
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, then updates the icon and stores
	 * the choice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String info)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reorders the local list right away; SEQUENTIAL only changes the
			// mode flag.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is not shuffled again when hasSameOrder reports it already
				// matches the local order; with no local playlist it is always shuffled.
				boolean skipShuffle = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!skipShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0)
			showToast(info);
	}

	/**
	 * The stored preference wins; because loadRepeatModePref defaults to OFF, the playlist and
	 * service fallbacks are only reached when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the preference, defaulting to SEQUENTIAL, then the playlist,
	 * then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences prefs = getAudioPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences prefs = getAudioPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls
	 * there.
	 */
	private void restoreListIndex()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist state and current index when a
	 * playlist exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (an empty list, or no row fully visible) is stored as row 0.
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs == null)
				return;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null)
				return;
			editor.putInt("listIndex", index);
			if (playlist != null)
			{
				editor.putString("playerState", playlist.state.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * Builds the menu in a fixed order: share is forced onto the toolbar or removed, then refresh
	 * is kept only when needRefreshAction holds, and a spinner request made before the menu
	 * existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (optionsShareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			// Stored so showRefreshIcon and hideRefreshIcon can expand and collapse its action
			// view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshIcon();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
	 * current stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem modeItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		// Repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				// ONE_TRACK maps to the single entry, ALL_TRACKS to the all entry, and any other
				// mode keeps the off entry.
				switch (mode)
				{
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = repeatMenu.findItem(modeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share text comes from the service when it has a prepared track: "listening to" the
	 * now-playing text, then a shareable location after a space. Otherwise it comes from the local
	 * current item through buildShareText, and as a last resort from the app label picked in
	 * onCreate.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		// Always shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String shareTitle = "";
			if ((audioService != null) && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& !title.equals(getString(R.string.no_track)))
					shareTitle = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.hasShareableLocation())
				{
					if (shareTitle.length() > 0)
						shareTitle += " ";
					shareTitle += currentItem.location;
				}
			}
			else
			{
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					shareTitle = buildShareText(playlist.getCurrentItem());
			}
			if (shareTitle.length() == 0)
				shareTitle = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
			startActivity(shareIntent);
			handled = true;
			break;

		// Stop goes to the service as a START intent rather than a direct call.
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		// The shuffle entries leave handled false, so the item is also passed on to the base
		// class.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat changes are ignored while there is no playlist.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// The scroll position is saved first so restoreListIndex can return to it after the
			// expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Compares playlist ids rather than object identity, so a reloaded copy of the same list still
	 * counts as current.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) && (playlist != null)
				&& playlist.hasSameId(audioService.getPlaylist()));
	}

	// Context menu groups
	private static final int RINGTONE = 1;
	/**
	 * The group ids also serve as permission request codes in requestStoragePermissionFor, so
	 * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND (1, 2, 3) map straight back to a sound type;
	 * REQUEST_WRITE_SETTINGS (50) stays clear of them.
	 */
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int CACHE_DOWNLOAD = 12;
	private static final int CACHE_CANCEL = 13;
	private static final int PLAY_NOW = 14;
	private static final int PLAY_TRACK = 15;
	private static final int PAUSE_AFTER_TRACK = 16;
	private static final int STOP_AFTER_TRACK = 17;
	private static final int RESET_PROGRESS = 18;
	private static final int CACHE_DELETE = 19;

	/**
	 * Each entry stores the action as its group id and the track index as its item id, which is
	 * how onContextItemSelected decodes it. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex)
	{
		if ((playlist != null) && playlist.isValidIndex(menuItemIndex))
		{
			AudioItem item = playlist.getItem(menuItemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, menuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs a voice-capable device; notification and alarm sounds do
			// not.
			if (ringtoneMenuEnabled && isVoiceCapable())
				menu.add(RINGTONE, menuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(NOTIFICATION_SOUND, menuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(ALARM_SOUND, menuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (contextShareEnabled)
				menu.add(SHARE, menuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the track index from the item id and the action from the group id; handled groups
	 * return true, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int menuItemIndex = menuItem.getItemId();
		if (menuItemIndex != AdapterView.INVALID_POSITION)
		{
			switch (menuItem.getGroupId())
			{
			case SHARE:
				if (contextShareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(menuItemIndex);
						if (item != null)
						{
							String shareTitle = buildShareText(item);
							if (shareTitle.length() == 0)
								shareTitle = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// Setting a system sound takes two steps: write-settings access first, through
					// the settings screen, then storage permission; canWriteSettings lets older
					// versions skip the first.
					if (canWriteSettings())
						requestStoragePermissionFor(RINGTONE, menuItemIndex);
					else
						requestWriteSettingsFor(RINGTONE, menuItemIndex);
				}
				break;
			case NOTIFICATION_SOUND:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionFor(NOTIFICATION_SOUND, menuItemIndex);
					else
						requestWriteSettingsFor(NOTIFICATION_SOUND, menuItemIndex);
				}
				break;
			case ALARM_SOUND:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionFor(ALARM_SOUND, menuItemIndex);
					else
						requestWriteSettingsFor(ALARM_SOUND, menuItemIndex);
				}
				break;
			case TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if (item != null)
					{
						// The item is stored before showDialog, since onPrepareDialog reads
						// pendingTrackItem to start the fetch.
						pendingTrackItem = item;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Downloads a track and plays it once cached. A PendingIntent to AudioService's PLAY
			// action carries the index, playlist id, manager prefix, title and a second
			// PendingIntent that reloads the playlist file, so playback can start after this
			// screen is gone.
			case CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next();
						// PendingIntents differing only in extras would otherwise resolve to the
						// same one.
						int requestCode = RequestCodes.next();
						String songTitle = item.title;

						Intent contentIntent = new Intent("com.mivorio.dev455392.app978224.audio.action.PLAY", null, this,
								AudioService.class);
						contentIntent.putExtra("com.mivorio.dev455392.app978224.extra.TRACK_INDEX", menuItemIndex);
						contentIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							contentIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYLIST_ID", playlist.id);
						contentIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYLIST_MANAGER_PREFIX",
								Audio537098_PlaylistManager.getActionPrefix());
						if ((songTitle != null) && (!songTitle.isEmpty()))
							contentIntent.putExtra("com.mivorio.dev455392.app978224.extra.TITLE", songTitle);
						Intent loadPlaylistIntent = Audio537098_PlaylistManager.createLoadIntent(this,
								"Audio537098_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadPlaylistIntent, 0);
						contentIntent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYLIST_LOAD_INTENT",
								loadPlaylistPendingIntent);
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);
						if (playIntent != null)
						{
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent starts the service with autoplay on.
							if (audioCacheService != null)
								audioCacheService.enqueueDownload(item.location, false, true, playIntent);
							else
							{
								// Request the download and play track service
								Intent intent = new Intent("com.mivorio.dev455392.app978224.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev455392.app978224.extra.FROM_URI", item.location);
								intent.putExtra("com.mivorio.dev455392.app978224.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev455392.app978224.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Same two routes as download-and-play, but with autoplay off and no play
						// intent.
						if (audioCacheService != null)
							audioCacheService.download(item.location);
						else
						{
							// Request the download service
							Intent intent = new Intent("com.mivorio.dev455392.app978224.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app978224.extra.FROM_URI", item.location);
							intent.putExtra("com.mivorio.dev455392.app978224.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CACHE_CANCEL:
				// Cancelling needs a bound cache service; without one the request is dropped.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if (item != null)
						audioCacheService.cancelDownload(item.location);
				}
				break;
			case CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItemIndex);
					if (item != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(item.location);
						else
						{
							// Request the delete service
							Intent intent = new Intent("com.mivorio.dev455392.app978224.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app978224.extra.FROM_URI", item.location);
							startService(intent);
						}
					}
				}
				break;
			case RESET_PROGRESS:
				if ((audioService != null) && (playlist != null))
				{
					boolean refresh = false;
					// For the track now playing from this list, the service seeks to 0 and stored
					// progress is reset; for any other track only stored progress is reset, which
					// needs the cache service.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.pendingTrackAction = 0;
						audioService.setStopAfterCurrent(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getLocation(menuItemIndex), 0);
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getLocation(menuItemIndex), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;				
			case STOP_AFTER_TRACK:
				// Acts only on the row that is the current track of the playing list, clearing
				// pending flags and sending the stop action at once.
				if ((audioService != null) && (playlist != null)
						&& isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.pendingTrackAction = 0;
					audioService.setStopAfterCurrent(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;				
			case PAUSE_AFTER_TRACK:
				// Same guard as STOP_AFTER_TRACK, but sending the pause action.
				if ((audioService != null) && (playlist != null)
						&& isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.pendingTrackAction = 0;
					audioService.setStopAfterCurrent(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;				
			case PLAY_NOW:
			case PLAY_TRACK:
				playTrackAt(menuItemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/****************************************************************************
	**	Permissions
	**
	**	Writing the selected audio file as a system sound requires:
	**		1. Having external storage permission, to write the file
	**		2. Having WRITE_SETTINGS permission, to update the system settings
	*****************************************************************************/

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Records which sound and track are wanted, then either sets the sound at once when storage
	 * permission is held, or asks for it. The grant is handled in onRequestPermissionsResult,
	 * which reads the pending fields.
	 */
	private void requestStoragePermissionFor(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the request waits for the dialog's OK;
			// cancel or the negative button clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio537098.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
									}
								});
				return;
			}
			// The sound type itself is the request code.
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
		}
		else
		{
			switch (permissionType)
			{
			// Permission is held, so the sound is set right away and the pending fields are
			// cleared.
			case RINGTONE:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * -1 means nothing pending; the two fields are always set and cleared together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * The request code picks the sound type, and the pending track says which item. The pending
	 * fields are cleared for every request code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE:
			// A denial, or an empty result array from an interrupted request, sets nothing.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Explains the write-settings need and, on OK, opens the system screen for this package; the
	 * return is handled in onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsFor(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.mivorio.dev455392.app978224"));
							startActivityForResult(i, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23 (M); earlier versions count as allowed.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| Settings.System.canWrite(this);
	}

	/****************************************************************************
	**	Track info dialog
	*****************************************************************************/

	static final int		DIALOG_TRACK_INFO		= 2;
	/**
	 * Ids for the managed-dialog API: DIALOG_GET_TRACK_INFO is the progress dialog shown while
	 * fetching, and DIALOG_TRACK_INFO shows the result.
	 */
	static final int		DIALOG_GET_TRACK_INFO	= 3;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll offset in
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and onPrepareDialog
	 * fills the dialog only while it holds.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * Non-null while a track-info fetch is running; it is saved as a parcelable so recreation
	 * knows one was in flight.
	 */
	AudioItem pendingTrackItem;
	/**
	 * volatile so a value written on another thread is seen by the UI thread's comparison.
	 */
	volatile String lastFailedLocation;
	InfoTask trackInfoTask;

	/**
	 * Completes a fetch: the task and item are cleared at once, and the dialog work is posted to
	 * the handler so it runs on the UI thread even when called from a task.
	 */
	void onTrackInfoLoaded(final AudioItem item, final LoadedItem loadedItem)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					// LoadedItem.empty() is compared by reference, so only that exact instance
					// counts as no result.
					if ((loadedItem != null) && (loadedItem != LoadedItem.empty()))
					{
						// With a separator of "\n", item title "Radio" and loaded title "Song"
						// give "Radio\n\nSong".
						String crlf = System.getProperty("line.separator");
						if (loadedItem.getTitle().length() > 0)
							trackInfoTitle = item.title + crlf + crlf + loadedItem.getTitle();
						else
							trackInfoTitle = item.title;
						// Builds the stream status text: online or offline by a non-zero status,
						// then current and unique listeners, peak, maximum and bitrate, one per
						// line.
						trackInfoShoutcast = getString((loadedItem.status != 0)
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ crlf + getString(R.string.metadata_current_listeners,
								loadedItem.currentListeners, loadedItem.uniqueListeners) + crlf
								+ getString(R.string.metadata_peak_listeners, loadedItem.peakListeners) + crlf
								+ getString(R.string.metadata_max_listeners, loadedItem.maxListeners) + crlf
								+ getString(R.string.metadata_bitrate, loadedItem.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields are set before showDialog because onPrepareDialog reads them on
					// every show.
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastFailedLocation(item.location);
				}
			});
		}
	} // onTrackInfoLoaded

	/** Ends the track-info request, so a later one can start. */
	void finishTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The track info dialog opens scrolled to the top for a new track. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/** Drops the previous track's dialog, so showing it builds and prepares it with the new fields. */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	private boolean isDifferentFromLastFailedLocation(String location)
	{
		// A null location counts as not different, so it is treated like the last failed one.
		return (location != null) && !location.equals(lastFailedLocation);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
	 * runs on every show; that is why the info fields are applied there and not here.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// A null parent is passed because the view becomes the dialog's content.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling during a fetch stops the task and removes the dialog, so the
						// next request builds a fresh one; cancelling with no task only dismisses.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For DIALOG_TRACK_INFO, shows each section only when its text is non-empty. For
	 * DIALOG_GET_TRACK_INFO, starts the fetch that matches the item: stream status for live
	 * streams, file metadata for assets, remote metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Fields are only applied while showingTrackInfo holds, so a closed dialog keeps its
			// old contents.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
				}
				{
					View view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider line and text share one visibility: all
					// shown for a non-empty value, all hidden otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View view = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View view = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View view = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout; scrolling before
								// the text is measured would be clamped to 0.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// A final local copy is needed because the anonymous callback below captures the item.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// isDifferentFromLastFailedLocation is false for a null location or one equal to
					// lastFailedLocation. In that case no fetch is made and an empty result is shown
					// straight away.
					if (isDifferentFromLastFailedLocation(item.location))
					{
						pendingTrackItem = item;
						// The listener gets the activity and the item so the finished stream fetch
						// can report back.
						trackInfoTask = new StreamInfoTask(new StreamInfoListener(this, item));
						trackInfoTask.execute(new String[]{item.location});
					}
					else
						onTrackInfoLoaded(item, LoadedItem.empty());
				}
				else
				{
					pendingTrackItem = item;
					InfoTask.Callback callback = new InfoTask.Callback()
					{
						@Override
						protected void onLoaded(LoadedItem loadedItem)
						{
							onTrackInfoLoaded(item, loadedItem);
						}
					};
					if (item.isAsset())
					{
						// Track bundled in the app's assets
						trackInfoTask = new AssetInfoTask(callback);
						try
						{
							String fileName = item.location;
							String filePath = (playlist != null) ? playlist.folder : null;
							// Assets are opened relative to the playlist folder when one is set.
							// Example: folder "a", file "b.mp3" gives "a/b.mp3". A playlist still
							// loading after a rotation has none yet.
							if ((filePath != null) && (!"".equals(filePath)))
								fileName = filePath + "/" + fileName;
							// openFd throws for a missing asset, and also for one stored
							// compressed in the package.
							trackInfoTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								// The progress dialog is removed on the UI thread, then an error
								// toast is shown.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(Audio537098.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// Locations that are neither live streams nor assets are fetched through
						// RemoteInfoTask using the location string.
						trackInfoTask = new RemoteInfoTask(callback);
						trackInfoTask.execute(new String[]{item.location});
					}
				}
			}
			else
			{
				// No pending item (nothing to fetch) closes the progress dialog with an error
				// toast.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Audio537098.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * The settings screen gives no useful result code, so access is checked again; if granted and
	 * a request is pending, it goes on to the storage step, and otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
					requestStoragePermissionFor(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}				
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isVoiceCapable()
	{
		// Without a TelephonyManager the device is assumed voice-capable; PHONE_TYPE_NONE marks a
		// device with no phone radio.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null)
			return true;
		else
		{
			int phoneType = tm.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns the display name for the three RingtoneManager types used here and throws for any
	 * other.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a ringtone only on a voice-capable device. The first failure shows its own toast;
	 * passing all starts SetRingtoneService with the item, folder and type.
	 */
	private void setSystemSound(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(Audio537098.this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if (isVoiceCapable() || (type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.mivorio.dev455392.app978224.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.mivorio.dev455392.app978224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.mivorio.dev455392.app978224.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
					else
						Toast.makeText(Audio537098.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Audio537098.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio537098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(Audio537098.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends a shareable
	 * location after a space; with no title it uses the location alone. The result is always
	 * wrapped in the listening_to string, even when empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// With title "T", album "A" and year "Y" but no artist, the text becomes "T (A,
				// Y)"; with only a year it becomes "T (Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasAlbum)
							{
								title += album;
								if (hasYear)
									title += ", " + year;
							}
							else
							{
								if (hasYear)
								{
									title += year;
								}
							}
					}
					title += ")";
				}
				if (item.hasShareableLocation())
				{
					if (title.length() > 0)
						title += " ";
					title += item.location;
				}
				shareText = title;
			}
			else
			{
				String location = item.location;
				if ((location != null) && (location.length() > 0))
					shareText = item.location;
			}
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Routes control-bar taps: play, pause and stop go to the service. Previous and next go to the
	 * service when it plays this list; otherwise they only move the local index.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before each play so it starts the local
				// current index (0 when there is no playlist).
				audioService.setPlaylist(playlist);
				audioService.pendingTrackAction = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio537098.this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app978224.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev455392.app978224.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, Audio537098.this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Audio537098.this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, Audio537098.this, audioService.getClass()));
			else if (playlist != null)
			{
				// With nothing playing from this list, only the local current index moves and the
				// rows redraw; nothing starts playing.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(Audio537098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, Audio537098.this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(Audio537098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request waits in
	 * startProgressWhenReady.
	 */
	private void showRefreshIcon()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshIcon()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved playlist file with an age limit; the outcome arrives as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.action.LOAD", null,
				Audio537098.this, Audio537098_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME", "Audio537098_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev455392.app978224.Audio537098.PlaylistManager.action.SAVE", null,
				Audio537098.this, Audio537098_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME", "Audio537098_playlist.json");
		// The playlist goes into the manager's static slot before the service starts, since the
		// SAVE intent only carries the file name.
		Audio537098_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * true asks for the pause button; it is forced to false unless this screen's playlist is
	 * playing, and play and pause always get opposite visibility.
	 */
	private void setPlayPauseVisible(boolean showPause)
	{
		showPause = showPause && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	} // setPlayPauseVisible()

	/**
	 * SHUFFLE keeps the current drawable and only recolors it with the foreground; the other modes
	 * reset the drawable and use the dimmer tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				// "Off"
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// "On"
				shuffleButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the foreground
	 * color, while OFF uses the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			switch (repeatMode)
			{
			case OFF:
				// "No Repeat"
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// "Repeat Once"
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				// "Repeat All"
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A single Toast is reused, so rapid toggles replace the message instead of queueing several.
	 */
	private Toast toast = null;
	
	private void showToast(String info)
	{
		if ((info != null) && (info.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(info);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily because onCreate does not cache it and onStop may leave it
	 * unset.
	 */
	private void setTotalTime(String timeString)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeString);
	}

	private void setCurrentTime(String timeString)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	/**
	 * seekBar is found again on every refreshPlayerUi call and nulled in onStop; progressRunnable
	 * and the receiver skip updates while it is null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to the title label; it is saved in the bundle and compared with the
	 * no-track message to decide when the label may be overwritten.
	 */
	private String statusText;

	private void setStatusText(String statusString)
	{
		statusText = statusString;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusString);
	}

	/**
	 * blinkController runs the runnable below while playback is paused; each run flips the
	 * current-time view between visible and invisible, and stopBlinking forces it back to visible.
	 */
	private boolean blinkVisible = false;
	
	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}

	private void stopBlinking()
	{
		if ((blinkController != null) && (timeCurrentView != null))
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect, this playlist and the service's are reconciled, then any pending auto-play runs.
	 * When the service holds a non-empty list with the same id, that instance is adopted so both
	 * sides share one object; otherwise the service receives this playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service; the null checks below cover an empty
			// reference.
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			audioService = (AudioService) binder.serviceRef.get();
			
			serviceBound = true;
			refreshPlayerUi();
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getState() == AudioService.State.Paused))
				startBlinking();
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					boolean match = playlist.hasSameId(servicePlaylist);
					if (match)
					{
						playlist = servicePlaylist;
						audioService.pendingTrackAction = 0;
						audioService.setStopAfterCurrent(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.pendingTrackAction = 0;
					audioService.setStopAfterCurrent(false);
				}
				// Unlike refreshPlaylistAdapter, an explicit auto-play track here plays regardless
				// of the service's state.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * serviceBinding stays true from the bindService call until onStop, not just until
	 * onServiceConnected.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Feature switches read both when the menus are built and when an item is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;
	/**
	 * -1 until onCreate picks a label index; once set it is not picked again for this instance.
	 */
	int appLabelIndex = -1;

	private AudioService audioService;
	/**
	 * On connect, the shared cache file is made active and then this activity's own cache file is
	 * merged into it, in that order.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio537098_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Disconnecting clears the bound flag and cacheHandle, but audioCacheService keeps its
			// reference.
			cacheHandle = null;
		}
	};
	private boolean cacheBound;
	private InfoLoader cacheHandle;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means no auto-play; onCreate reads it from the "AutoPlayTrack" extra on a first start
	 * only.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Polls the service position into the seek bar and time label, then reposts itself after 1000
	 * ms while the service is playing; pausing, a null seek bar or a missing service ends the
	 * chain.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getCurrentPosition();
					// A position of -1 shows 0:00 in the label.
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Enables the seek bar and loads duration, position and the seek listener when this playlist
	 * is playing; otherwise it resets everything to the idle state and redraws the rows.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The maximum is the service duration, so positions from getCurrentPosition
					// and the POSITION_CHANGED broadcast share its units.
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the label only when the label was never set or
					// still shows the no-track message.
					if ((trackTitleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track)))
						setStatusText(audioService.getNowPlayingText());
					int time = audioService.getCurrentPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					time = audioService.getDuration();
					if (time != -1)
						setTotalTime(TimeFormatter.format(time));
					else
						setTotalTime("0:00");
					// Polling starts only while playing; the Playing broadcast calls this method
					// again to restart it after a pause.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this list; the
						// time label follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(value);
								}
								setCurrentTime(TimeFormatter.format(value));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private Audio537098.CacheSyncTask cacheSyncTask;

	private boolean isCachedFileAvailable(String fileName)
	{
		// Requires a bound cache service and a non-empty name, then checks that the file exists at
		// the path the service reports.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Matches a newly loaded list to the service before handing the list over. A service list with
	 * a different id that is not equal to it leaves the service untouched; with the same id, the
	 * current index is moved to the service's current track. With no service list, the loaded list
	 * is handed over directly.
	 */
	private void syncLoadedPlaylist(Playlist list)
	{
		if ((audioService != null) && (list != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// isEqualTo compares against the playlist field, which the receiver has already
				// set to this same list.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (servicePlaylist.hasSameId(list))
					{
						int newIndex = servicePlaylist.getCurrentIndex();
						// The service's own index is kept only if it still points at the service's
						// current item; otherwise the item is found in the new list, first by item
						// and then by location.
						if ((newIndex == -1) || !AudioItem.same(servicePlaylist.getItem(newIndex),
								audioService.getCurrentItem()))
						{
							AudioItem current = audioService.getCurrentItem();
							if (current != null)
							{
								newIndex = list.indexOfItem(current);
								if (newIndex == -1)
									newIndex = list.indexOfLocation(current.location);
							}
							else
								newIndex = -1;
						}
						// An index that could not be found (-1) leaves the list's current index
						// unchanged.
						if (list.isValidIndex(newIndex))
							list.setCurrentIndex(newIndex);
					}
					else
						return;
				}

				// The service's playback state is copied so the adapter draws the loaded list in
				// the right state.
				list.state = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.pendingTrackAction = 0;
		}
	}

	/**
	 * Background pass that reconciles each track's cache record with the files on disk, the
	 * network and playback; it returns whether anything changed so onPostExecute can redraw. The
	 * activity field has to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio537098 activity;
	
		@Override
		protected final Object doInBackground(Object[] parms)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean wifi = ConnectivityUtils.isWifiConnected();
				boolean mobile = ConnectivityUtils.isMobileConnected();
				if (activity.audioService != null)
				{
					// Current-track handling applies only when the service plays a playlist with
					// this list's id; otherwise AudioItem.none() stands for the current item.
					boolean playing = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem audioCurrent = playing ? activity.audioService.getCurrentItem() : AudioItem.none();
					int listPosition = 0;
					int listSize = activity.playlist.size();
					while ((listPosition < listSize) && !isCancelled())
					{
						AudioItem listItem = activity.playlist.getItem(listPosition);
						if (listItem != null)
						{
							String listUrl = listItem.location;
							boolean listCurrent = listItem.matches(audioCurrent);
							if (activity.audioCacheService.isCached(listUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(listUrl);
								if (cacheItem.present)
								{
									// downloadOk needs both Wi-Fi and the file on disk; a present
									// item failing either is marked not present.
									boolean downloadOk = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!downloadOk)
									{
										activity.audioCacheService.setItemPresent(listUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean downloadOk = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadOk)
										activity.audioCacheService.setItemPresent(listUrl, true);
									else
										activity.audioCacheService.setItemStatus(listUrl, CacheItem.Status.NONE);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued items are started once a mobile connection is available,
								// except for live streams and items that cannot be downloaded.
								if (mobile && (status == CacheItem.Status.QUEUED))
								{
									if (listItem.isDownloadable() && !listItem.type.isLiveStream())
										activity.audioCacheService.download(listItem.location);
								}
								else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
								{
									// A record still marked playing or streaming for a track that
									// is not current is set to STOPPED.
									if (!playing || !listCurrent)
									{
										activity.audioCacheService.setItemStatus(listUrl,
												CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record takes the service state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playing && listCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(listUrl, CacheItem.Status.STREAMING);
									else
										activity.audioCacheService.setItemStatus(listUrl, CacheItem.Status.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(listUrl, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
						listPosition++;
					}
				}
				else
				{
					// Without a service, only the file and network checks run; playback statuses
					// are left as they are.
					int listPosition = 0;
					int listSize = activity.playlist.size();
					while ((listPosition < listSize) && !isCancelled())
					{
						AudioItem listItem = activity.playlist.getItem(listPosition);
						if (listItem != null)
						{
							String listUrl = listItem.location;
							if (activity.audioCacheService.isCached(listUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(listUrl);
								if (cacheItem.present)
								{
									boolean downloadOk = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!downloadOk)
									{
										activity.audioCacheService.setItemPresent(listUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean downloadOk = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadOk)
										activity.audioCacheService.setItemPresent(listUrl, true);
									else
										activity.audioCacheService.setItemStatus(listUrl, CacheItem.Status.NONE);
									changed = true;
								}
							}
						}
						listPosition++;
					}
				}
			}

			return Boolean.valueOf(changed);
		} // doInBackground()
 
		@Override
		protected final void onCancelled()
		{
			// Nop
		}
 
		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task never
			// redraws.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		} // onPostExecute()
	} // CacheSyncTask
}
