/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks the work
 * from the intent action: LOAD reads a file through Playlist.PlaylistLoader and stores the result
 * in the static currentPlaylist, EXPAND builds a new playlist from string-array resources with
 * Playlist.PlaylistExpander and can save it afterwards, and SAVE writes currentPlaylist to a file.
 * Every status change goes through setStatus, which also writes it to SharedPreferences so that
 * other components can query it through loadStatus and the is* helpers. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags whatever loader or expander is running.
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

public class Audio537083_PlaylistManager extends IntentService {
	private static final String SHARED_PREF_NAME = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager";
	private static final String LAST_STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app978224.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app978224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app978224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev455392.app978224.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app978224.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Returns the prefix shared by the ACTION_ and BROADCAST_ constants; the EXTRA_ constants use
	 * a different prefix, so this does not match them.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app978224.Audio537083.PlaylistManager.";
	}
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance; the IntentService stops once its
	 * queue is empty, and a later EXPAND or SAVE still finds what LOAD stored.
	 */
	private static Playlist currentPlaylist;
	
	public Audio537083_PlaylistManager() {
		super("Audio537083_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the loader that is doing the write, so it is left
		// alone and the save is not marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so handling
    		// CANCEL here reaches a job that is already running instead of waiting behind it;
    		// super still queues the intent, and onHandleIntent ignores it.
    		if(ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if(playlistLoader != null)
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(playlistExpander != null)
    				playlistExpander.cancel();
    			stopSelf();
    		}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, which makes loadPlaylist accept a file of any age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					// The loaded playlist counts only if no cancel has arrived, whether through
					// the flag, the loader or the expander.
					if(!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
						if (p != null) {						
							if(p != null) {
								final Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								message.putExtra(EXTRA_FILENAME, filename);
								message.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(message);
							}
						}
						else {
							final Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why p is null: loadPlaylist has set it to STALE,
							// NOT_FOUND or ERROR_LOADING. If the loader was cancelled without
							// failing, the status is still LOADING.
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(message);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist orig = getCurrentPlaylist();
				if(orig == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist newP = null;
					String origPlaylistID = orig.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the flag. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					}
					else if(orig != null) {
						Resources res = getResources();
						if(res != null) {
							// The expander is stored in the field, not in a local, so that a
							// CANCEL or onDestroy arriving during expand() can reach it.
							playlistExpander = new Playlist.PlaylistExpander(orig.id, orig.title);
							if(playlistExpander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// The playlist's default track attributes are copied over to the
								// expanded playlist.
								playlistExpander.defaultArtist = orig.defaultArtist;
								playlistExpander.defaultArtwork = orig.defaultArtwork;
								playlistExpander.defaultAlbum = orig.defaultAlbum;
								playlistExpander.defaultGenre = orig.defaultGenre;
								newP = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This checks again after expand() returns, to catch a cancel that arrived
					// while the expansion was running.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistID);
					}
					else {
						if(newP != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before
							// currentPlaylist is replaced with it.
							AudioService.onPlaylistExpanded(newP);
							if(newP != null) {
								final Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_EXPANDED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newP;
								message.putExtra(EXTRA_PLAYLIST_ID, newP.id);
								broadcastManager.sendBroadcast(message);
							}
							// savePlaylist moves the status on from EXPANDED to SAVING, then to
							// SAVED or ERROR_SAVING, and sends its own broadcast.
							if(save)
								savePlaylist(newP, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistID);
						}
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// getCurrentPlaylist may return null here; savePlaylist turns that into
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null
	 * and leaves the reason in status. Example: with maxAge 86400000 and a timestamp 25 hours old,
	 * age is 90000000, which exceeds the limit, so the status becomes STALE and the result is
	 * null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// now is read before load, so the time the load takes is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// maxAge <= 0 accepts any age. A negative age, meaning the timestamp is later
					// than now, is otherwise rejected as STALE.
					if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) { 
						p = playlistLoader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the playlistLoader field with a loader wrapping the playlist;
			// onDestroy's SAVING check keeps it from being cancelled mid-write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Each status is persisted right away, so that loadStatus, called from another component, sees
	 * the latest step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(LAST_STATUS_KEY, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, which is allowed here because setStatus runs on the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(LAST_STATUS_KEY)) {
			s = PlaylistStatus.valueOf(prefs.getString(LAST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus s = loadStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both queries report
		// true during an expansion.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus s = loadStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio537083_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// force load by using age of 0
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);		
	}
	
	/**
	 * The status extra is read from the current field, so callers set the status first; filename
	 * and playlistID are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			message.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(message);
	}
}
