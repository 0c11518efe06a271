/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand before they reach the
 * queue. A load reads a saved file, checks its age and publishes the result. An expand merges four
 * string-array resources into the current playlist, and a save writes the current or just-expanded
 * playlist. The static currentPlaylist is the hand-off between these steps, since expand and save
 * both read it. Every step records its status in shared preferences and reports its outcome
 * through local broadcasts.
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

public class Audio537084_PlaylistManager extends IntentService {
	/**
	 * Shared across instances and threads. It is set after a successful load or expand and read by
	 * expand and save, so an expand that runs before any load ends in ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * to cancel work on the worker thread. savePlaylist also reuses playlistLoader for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set it stays true for this instance, so any load or expand still queued behind the
	 * cancel ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	public Audio537084_PlaylistManager() {
		super("Audio537084_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel pending playlist load or expand
		if (status != PlaylistStatus.SAVING) {
			// The status check keeps the cancel flag off a loader that savePlaylist created for
			// writing. The expander is cancelled whatever the status is.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent startIntent, int startFlags, int startId) {

		// go ahead and handle cancel requests ahead of any others
		if ((startIntent != null) && ACTION_CANCEL
				.equals(startIntent.getAction())) {
			// This runs as soon as the intent arrives, unlike onHandleIntent, which waits behind
			// earlier queued intents. The volatile flag lets the worker see the cancel mid-task.
			// The intent is still passed to super, so it reaches onHandleIntent, where CANCEL does
			// nothing.
			cancelRequested = true;

			// in case we're loading or expanding playlist...
			if (playlistLoader != null) {
				// "hint" to loader that it should call cancel
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// go ahead and kill the service
			stopSelf();
		}
		return super.onStartCommand(startIntent, startFlags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		if (intent != null) {
			if (ACTION_LOAD.equals(action)) {
				// load playlist file from private storage
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A value
				// of 0 turns the age check off in loadPlaylist.
				final long expirationMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
				// A null or empty name fails before any loader is created. broadcastError leaves
				// out the filename extra only when the name is null.
				if ((fileName == null) || ("".equals(fileName) == true)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				} else {
					Playlist pl = loadPlaylist(fileName, expirationMillis);
					// Cancellation takes precedence over whatever loadPlaylist returned, so a
					// playlist built just before a cancel is dropped and not published. The
					// expander check also catches a cancel left on an expander from an earlier
					// expand on this instance.
					if (cancelRequested || (playlistLoader != null
							&& playlistLoader.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					} else if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					} else {
						if (pl != null) {
							// currently only 1 playlist in use, so broadcast,
							// then send to service
							if (pl != null) {
								Intent pintent = new Intent();
								pintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								pintent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist. AudioService
								// was already told inside loadPlaylist.
								currentPlaylist = pl;
								pintent.putExtra(EXTRA_FILENAME, fileName);
								pintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								this.broadcastManager.sendBroadcast(pintent);
							}
						} else {
							// The status extra tells receivers why nothing was loaded. For
							// example, a file saved 25 hours ago under the default one-day limit
							// arrives here with status STALE.
							Intent pintent = new Intent();
							pintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							pintent.addCategory(Intent.CATEGORY_DEFAULT);
							pintent.putExtra(EXTRA_STATUS, this.status.name());
							pintent.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(pintent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// + merge resources into local playlist to get full playlist
				Playlist current = null;
				Playlist pl = null;

				final String playlistId;
				final int filesArrayId;
				final int titlesArrayId;
				final int descArrayId;
				final int typesArrayId;
				final Resources res;

				// Expansion builds on the playlist published by an earlier load or expand; without
				// one there is nothing to merge into.
				current = currentPlaylist;

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				playlistId = current.id;

				// Each resource id defaults to 0 when absent. All four arrays are looked up below,
				// so the caller must supply every id.
				filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not. A null name with
				// the save flag set therefore reaches savePlaylist and ends in ERROR_SAVING.
				boolean saveAfter = ("".equals(saveFileName)) ? false : intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else if (current != null
						&& (res = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistExpander(current.id,
							current.title);
					if (playlistExpander != null) {
						final String[] playlistFilenames = res
								.getStringArray(filesArrayId);
						final String[] playlistTitles = res
								.getStringArray(titlesArrayId);
						final String[] playlistDescriptions = res
								.getStringArray(descArrayId);
						final String[] playlistTypes = res
								.getStringArray(typesArrayId);

						playlistExpander.defaultArtist = current.defaultArtist;
						playlistExpander.defaultArtwork = current.defaultArtwork;
						playlistExpander.defaultAlbum = current.defaultAlbum;
						playlistExpander.defaultGenre = current.defaultGenre;
						pl = playlistExpander
								.expand(playlistFilenames, playlistTitles,
										playlistDescriptions, playlistTypes)
								.build();
					}
				}
				// in case we're canceled...
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// A cancel from onStartCommand during expansion ends up here. pl may already
					// be built, but it is neither sent to AudioService nor published.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The service is given the expanded playlist; pl is only published as
					// currentPlaylist just below.
					AudioService.onPlaylistExpanded(pl);

					if (pl != null) {
						Intent pintent = new Intent();
						pintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						pintent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						pintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						this.broadcastManager.sendBroadcast(pintent);
					}

					// finally, check if we should save the playlist
					if (saveAfter == true) {
						// Saving runs after publication, so the expanded playlist is already
						// current even if the save fails. The save result goes out as a separate
						// SAVED or ERROR broadcast.
						savePlaylist(pl, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is within
	 * the age limit. Every outcome is recorded through setStatus. AudioService is told about a
	 * fresh playlist here, before the caller publishes it.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long expireAfterMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// now is taken before load(), so the age is measured from when the request started
				// rather than from when reading finished.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					// canceled below...
					if (this.playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Age is measured from the timestamp the loader read. With the default limit
					// of 86,400,000 ms, a playlist stamped 2 hours earlier (7,200,000) is fresh,
					// and one stamped 25 hours earlier (90,000,000) is STALE. A timestamp in the
					// future gives a negative age, which also counts as STALE. A limit of 0 or
					// less skips the check.
					final long ageOfPlaylist = now
							- this.playlistLoader.timestamp;
					if (expireAfterMillis > 0L
							&& (ageOfPlaylist < 0L || ageOfPlaylist > expireAfterMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors, so
				// receivers of NOT_LOADED or ERROR can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new loader built around the playlist, which replaces playlistLoader. A null
	 * playlist, or a null or empty name, skips the write and reports ERROR_SAVING; an IOException
	 * is reported the same way.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && "".equals(fileName) == false) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		} else {
			saved = false;
		}

		if (saved == true) {
			setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(fileName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * Each status change goes both to the volatile field, which onDestroy and the broadcasts read,
	 * and to shared preferences, where readStatus lets other components query it without holding
	 * this instance.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	private void persistStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the stored status matches the field before the
				// next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. The stored string must be an enum constant
	 * name, since valueOf rejects anything else.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		final String key = "STATUS";
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(
				SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(key)) {
			statusValue = PlaylistStatus.valueOf(sharedPrefs.getString(key,
					PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service. A max age of 0 disables the staleness check in
	 * loadPlaylist.
	 */
	static Intent createLoadIntent(final Context context,
			final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio537084_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // this forces loading
														// whenever called
		return intent;
	}

	private void broadcastSaved(final String fileName) {
		Intent pintent = new Intent();
		pintent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		pintent.addCategory(Intent.CATEGORY_DEFAULT);
		pintent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(pintent);
	}

	/**
	 * The status extra carries the current field, so setStatus has to run before this call for
	 * receivers to see the right reason.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent pintent = new Intent();
		pintent.setAction(ACTION_BROADCAST_ERROR);
		pintent.addCategory(Intent.CATEGORY_DEFAULT);
		pintent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			pintent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			pintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(pintent);
	}

	/**
	 * Every action string shares this prefix. The extras and the preferences file use their own
	 * fixed strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app978224.Audio537084.PlaylistManager.";
	}
	private static final String ACTION_CANCEL = Audio537084_PlaylistManager
			.getActionPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = Audio537084_PlaylistManager
			.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Audio537084_PlaylistManager
			.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio537084_PlaylistManager
			.getActionPrefix() + "action.SAVE";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = Audio537084_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = Audio537084_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = Audio537084_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = Audio537084_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = Audio537084_PlaylistManager
			.getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app978224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app978224.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app978224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS_KEY = "com.mivorio.dev455392.app978224.Audio537084.PlaylistManager";

}
