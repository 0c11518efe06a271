/*
 * Keeps an in-memory audio cache map, keyed by source URI, and hands the slow work to other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * whole cache files, and AudioCacheUpdater records a download in a cache file that is not current.
 * Requests come in two ways: as started-service actions through onStartCommand, or as direct calls
 * from bound clients. Results come back as local broadcasts to the inner receivers, which update
 * the map and send this service's own broadcasts. The state they share is the current map and its
 * file name, a static registry of maps by file name, the names of the save and load in flight, and
 * a set of pending download keys with a counter that keeps the service in the foreground until the
 * last reply. Receivers are registered in onCreate and removed in onDestroy, which also starts a
 * final save when there are unsaved changes.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind and call the
 * public methods directly. Started clients send one of the ACTION_ strings below, which
 * onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements InfoLoader
{
    /**
     * The action strings are compared with equals in onStartCommand. The broadcast strings go out
     * only through the local broadcast manager, so only receivers registered with it inside this
     * process get them.
     */
    public static final String
            // Actions handled by this service:
            ACTION_SAVE_CACHE = "com.mivorio.dev455392.app978224.AudioCache.action.SAVE_CACHE",
    ACTION_LOAD_CACHE = "com.mivorio.dev455392.app978224.AudioCache.action.LOAD_CACHE",
    ACTION_DOWNLOAD = "com.mivorio.dev455392.app978224.AudioCache.action.DOWNLOAD",
    ACTION_DELETE = "com.mivorio.dev455392.app978224.AudioCache.action.DELETE",
    // Broadcasts sent by this service:
    BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app978224.AudioCache.broadcast.DOWNLOADING",
    BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app978224.AudioCache.broadcast.DOWNLOADED",
    BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev455392.app978224.AudioCache.broadcast.ALREADY_IN_CACHE",
    BROADCAST_DELETED = "com.mivorio.dev455392.app978224.AudioCache.broadcast.DELETED",
    BROADCAST_ERROR = "com.mivorio.dev455392.app978224.AudioCache.broadcast.ERROR",
    BROADCAST_SAVED = "com.mivorio.dev455392.app978224.AudioCache.broadcast.SAVED",
    BROADCAST_LOADED = "com.mivorio.dev455392.app978224.AudioCache.broadcast.LOADED",
    BROADCAST_CANCELLED = "com.mivorio.dev455392.app978224.AudioCache.broadcast.CANCELLED",
    BROADCAST_STATUS_CHANGE = "com.mivorio.dev455392.app978224.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Name of the SharedPreferences file that holds the not-found flags written by markNotFound
     * and read by isMarkedNotFound.
     */
    public static final String SYNC_PREFS = "AudioCacheService";

    /**
     * Extra keys shared with the downloader, saver, loader and updater services. Both sides must
     * use the same string for a value to pass through an intent, and several replies are read back
     * with the same key that was used to send the request.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app978224.extra.FILENAME",
            EXTRA_FROM_URI = "com.mivorio.dev455392.app978224.extra.FROM_URI",
            EXTRA_TO_PATH = "com.mivorio.dev455392.app978224.extra.TO_PATH",
            EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app978224.extra.ERROR_MESSAGE",
            EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev455392.app978224.extra.ONLY_IF_CHANGED",
            EXTRA_OVERWRITE = "com.mivorio.dev455392.app978224.extra.OVERWRITE",
            EXTRA_AUTOPLAY = "com.mivorio.dev455392.app978224.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev455392.app978224.extra.AUTOPLAY_INTENT",
            EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app978224.extra.ACCEPT_HEADER",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app978224.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_TIMESTAMP = "com.mivorio.dev455392.app978224.extra.TIMESTAMP",
            EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app978224.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app978224.extra.TOTAL_BYTES",
            EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app978224.extra.AUDIO_CACHE_FILENAME",
            EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app978224.extra.MERGE_AND_DELETE",
            EXTRA_STATUS = "com.mivorio.dev455392.app978224.extra.STATUS",
            EXTRA_FILE = "com.mivorio.dev455392.app978224.extra.FILE",
            EXTRA_KEY = "com.mivorio.dev455392.app978224.extra.KEY",
            EXTRA_PATH = "com.mivorio.dev455392.app978224.extra.PATH";

    /**
     * The foreground call and every progress update use this one id, so each progress update
     * replaces the same notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Joined to a cache file name to form a preference key, for example file "x" gives key
     * "notfound_x". loadAndMerge skips any name whose key is set to true.
     */
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Static, so it is shared by every user of this class in the process. It stays null until the
     * first registerMap call creates it. startSaver registers a map here before starting the
     * saver, and getMap reads from it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save in flight, or empty when there is none. startSaver ignores a second request
     * for the same name until a SAVED, CANCELLED or ERROR reply for that name clears it.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, or empty when there is none. startLoader skips a name equal to
     * this one, and the loader receiver clears it on replies that match it.
     */
    private String pendingLoadName;
    private String currentFileName = "";
    /**
     * A load held back until the pending save replies. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it, and startLoader clears it when it starts the same
     * name directly.
     */
    private String queuedLoadName = "";
    /**
     * lastSaveTime takes pendingSaveTime, which is the moment the save began, not the moment it
     * ended. So a change made during the save still counts as unsaved. For example, a save begun
     * at 1200 and a change at 1500 leave 1500 > 1200, which is true.
     */
    private long lastChangeTime, lastSaveTime, pendingSaveTime;

    /**
     * Keys with a download in flight, or null once the last key has been removed, since every
     * release sets the field back to null when the set empties. Each download sent to
     * FileDownloader adds one to activeDownloads. Each matching reply takes one away, and at zero
     * the service saves any changes and leaves the foreground.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once by getDownloadNotification and reused after that. Each caller changes its text
     * and progress and then builds a new Notification from it.
     */
    private NotificationCompat.Builder downloadNotification;

    /**
     * Turns a deletion reported by the map into either a DELETED broadcast or an ERROR broadcast
     * with a formatted message. The key is passed in both cases.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String from, String path, boolean success)
        {
            if (success)
                broadcastDeleted(from, path);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
        }
    };
    LocalBroadcastManager broadcastManager;
    /**
     * Set when the instance is constructed, before onCreate runs. onCreate replaces it only when
     * it is null or the shared EMPTY map, so the map built here is normally the one used.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapListener);

    private InfoLoader.StatusListener statusListener;
    /**
     * Each status change from the current map stamps lastChangeTime, so hasUnsavedChanges becomes
     * true. It then broadcasts the change and finally passes it on to statusListener when one is
     * set.
     */
    private InfoLoader.StatusListener itemListener = new InfoLoader.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, final CacheItem.Status status)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity given to every map this class creates.
     */
    static int defaultCapacity()
    {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind creates a new ServiceBinder that wraps this instance, so clients can get the
        // service object and call it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {

        // Ask for onRebind() when clients bind again
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before the receivers below are registered, and before any broadcast helper
        // runs, because all of them use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; on older versions the builder's
        // channel id has no effect. The channel has low importance, is hidden on the lock screen,
        // and shows no badge, lights or vibration, to suit an ongoing download indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
        {
            currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
        }
        // Attaching itemListener is what makes status changes in this map stamp lastChangeTime and
        // produce STATUS_CHANGE broadcasts.
        currentMap.statusListener = itemListener;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and sets the field back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev455392.app978224.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev455392.app978224.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev455392.app978224.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev455392.app978224.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev455392.app978224.FileDownloader.broadcast.ERROR");
            // An intent matches only if each of its categories is in the filter. Adding
            // CATEGORY_DEFAULT lets replies that carry that category match.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaver call for any non-empty
                // name is not skipped.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered and pendingSaveName is cleared before saveIfChanged.
        // Clearing the name keeps startSaver's duplicate check from skipping this final save.
        // Because the saver receiver is already gone, the reply to this save is not handled by
        // this instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged(); // Last chance to do this...

        // The listeners are detached after the save has started. The map may still be held in the
        // static registry by registerMap, and detaching them stops it from calling back into this
        // destroyed service.
        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName. If both are empty, saveCache
            // passes the empty value on and startSaver does nothing.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, the save happens only when lastChangeTime is later than
            // lastSaveTime. Without it, a save is always requested, subject to startSaver's
            // checks.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;
            // Uses the same fallback to currentFileName. startLoader then ignores an empty name
            // and a name that is already loading.
            startLoader(fileName);
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // An optional PendingIntent that is passed through the downloader and sent back when
            // the file arrives, if autoplay was requested.
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // The service is not restarted with a null intent after the system kills it. Each action
        // arrives only as an explicit start.
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one to activeDownloads and posts the shared notification in the foreground
     * again. The matching DOWNLOADED, CANCELLED or ERROR reply takes one away.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);
    }

    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            // Saves under currentFileName. While that name is empty, startSaver ignores the
            // request.
            startSaver(currentFileName, currentMap);
        }
    }

    private void saveCache(String fileName)
    {
        startSaver(fileName, currentMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. For example, two
     * saves of "a" in a row start one saver, and a third save after the SAVED reply starts
     * another. The map is registered under the name before the saver starts, so getMap(fileName)
     * returns it. ContextCompat.startForegroundService starts the saver as a foreground service on
     * API 26 and later, and as an ordinary start before that.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0) && (map != null))
        {
            if (!fileName.equals(pendingSaveName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, map);
                intent.putExtra(EXTRA_FILENAME, fileName);
                pendingSaveName = fileName;
                pendingSaveTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Does nothing for an empty name or the name already loading. Unlike startSaver, it registers
     * no map and starts the loader as an ordinary service. Only the name is sent.
     */
    final void startLoader(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (!fileName.equals(pendingLoadName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                pendingLoadName = fileName;
                startService(intent);
                if (fileName.equals(queuedLoadName))
                    queuedLoadName = "";
            }
        }
    }

    /**
     * A null map removes the entry, and a second put under the same name replaces the first. The
     * empty-name guard and the null check matter because ConcurrentHashMap rejects null keys and
     * values.
     */
    public static void registerMap(String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for a name
     * that is not registered.
     */
    public static AudioCacheMap getMap(String fileName)
    {
        AudioCacheMap result = null;
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
        {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    public final void loadAndMerge(String fileName)
    { // Loads the named cache file; once loaded it is merged into the current cache and deleted.
        // Skips names flagged as not found and the current name. The merge itself happens later,
        // in the loader receiver's LOADED branch.
        if ((fileName.length() > 0) && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            // This flag sends the loader's replies to the merge branch of
            // AudioCacheLoaderReceiver. It also makes FILE_NOT_FOUND mark the name instead of
            // reporting an error, and makes ERROR replies be ignored.
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    private void saveCurrent()
    {
        // Saves the current map under the current name. While currentFileName is empty,
        // registerMap and startSaver both ignore it, so nothing happens.
        registerMap(currentFileName, currentMap);
        saveCache(currentFileName);
    }

    /**
     * Without a registered map, a fresh empty map (or, when save is true, the previous map) becomes
     * current at once and a load is started to fill it; LOADED merges it into the loaded map. With
     * a registered map, the listeners are moved onto it, and when save is true the entries of the
     * previous map are merged into it.
     */
    private void setCurrent(String fileName, boolean save)
    {
        AudioCacheMap map = getMap(fileName);
        if (map == null)
        {
            if (!save || (currentMap == null))
                currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
            currentMap.statusListener = itemListener;
            // Registered before the loader starts, so getMap(fileName) returns this same map while
            // the load is in flight and when LOADED arrives.
            registerMap(fileName, currentMap);
            startLoader(fileName);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if (save && (currentMap != null) && (map != currentMap))
            { // Carry the current entries over into the registered map
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // The name is set in both branches, after the map is chosen. A LOADED reply for this name
        // then takes the branch for the current name in the loader receiver.
        currentFileName = fileName;
    }

    public final void switchCache(String fileName)
    { //Switches the context map to a different file.
        // A call with the current name does nothing. If no name has been chosen yet,
        // setCurrent(fileName, true) keeps the entries gathered so far. Otherwise the old map is
        // saved under the old name, and the new name gets its registered map or a new empty map
        // that is then loaded. For example, going from "a" to "b" with no map registered for "b"
        // saves "a", then starts an empty map for "b" and loads it.
        if (fileName.length() > 0)
        {
            if (currentMap != null)
            {
                if (fileName.equals(currentFileName))
                    return;
                if ((currentFileName) == null || (currentFileName.length() <= 0))
                {
                    setCurrent(fileName, true);
                    return;
                }
                // The save must come before setCurrent, because setCurrent replaces currentMap and
                // currentFileName. A save afterwards would write the new map.
                saveCurrent();
            }
            setCurrent(fileName, false);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock millis. itemListener and the loader receiver move
        // lastChangeTime forward, and a SAVED reply for the pending name moves lastSaveTime to the
        // time that save began. For example, a change at 1000 and a save begun at 900 gives true;
        // a later save begun at 1200 gives false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. The set ignores duplicates, so a key added here by
     * enqueueDownload and again on the DOWNLOADING reply is stored once.
     */
    private void markDownloading(String fquid)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fquid);
    }

    /**
     * Returns false for a null key or while no download is pending.
     */
    final boolean isDownloading(String u)
    {
        return (pendingDownloads != null) && (u != null) && pendingDownloads.contains(u);
    }

    /**
     * Requests a download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String u)
    {
        return enqueueDownload(u, false, false, null);
    }

    /**
     * Created once with the application context. Later callers change the text and progress on
     * this shared builder, so values set earlier remain until replaced. enqueueDownload clears the
     * text to "" for that reason.
     */
    private NotificationCompat.Builder getDownloadNotification()
    {
        if (downloadNotification == null)
        {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * Returns true when the key is already being downloaded, a download was sent to
     * FileDownloader, or the file is already on disk (answered with an already-in-cache
     * broadcast). Returns false for a null or empty key, with no network, or with no current map.
     * Only a download sent to FileDownloader raises activeDownloads through
     * showForegroundNotification; its reply lowers it again.
     */
    public final boolean enqueueDownload(String u, boolean overwrite, boolean autoplay, PendingIntent assoc)
    {
        // A key already pending returns true without sending a second request or adding to the
        // count.
        boolean result = isDownloading(u);
        if (!result)
        {
            if (currentMap != null)
            {
                if ((u != null) && (u.length() > 0))
                {
                    // Downloads when overwrite is set, when the map records no file for the key,
                    // or when the recorded path is missing on disk. For example, a key whose file
                    // was removed outside this class is downloaded again. Any other case goes to
                    // the already-cached branch.
                    if (overwrite || !currentMap.hasFile(u) || !(new File(currentMap.getPath(u)).exists()))
                    {
                        if (ConnectivityUtils.isAvailable())
                        {
                            // The notification is posted and the count raised before the request
                            // is sent, so the service is already in the foreground while the
                            // downloader works.
                            showForegroundNotification(getDownloadNotification().setContentText("").build());
                            currentMap.setStatus(u, CacheItem.Status.QUEUED);
                            // Creates the cache directory if needed. The result is not checked,
                            // because mkdirs returns false when the directory already exists.
                            new File(currentMap.getDirectory()).mkdirs();
                            // A new path is created for the key and stored in the map, and the
                            // request then reads it back with getPath. The downloader writes to
                            // that stored path.
                            String p = currentMap.createPath(u);

                            // Request the download
                            currentMap.setPath(u, p);
                            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                            intent.putExtra(EXTRA_FROM_URI, u);
                            intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(u));
                            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                            // The cache file name travels with the request and returns in each
                            // reply. FileDownloaderReceiver compares it with currentFileName to
                            // decide whether the reply belongs to the map that is current at that
                            // time.
                            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                            if (assoc != null)
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, assoc);
                            // The overwrite argument decides only whether this method requests a
                            // download. The downloader is always sent false.
                            intent.putExtra(EXTRA_OVERWRITE, false);
                            ArrayList<String> unacceptable = new ArrayList<>();
                            unacceptable.add("text/html");
                            // Requests audio with an Accept header, and lists text/html as a type
                            // the downloader must not accept.
                            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                            startService(intent);

                            // Marked after the request is sent, so isDownloading stays true for
                            // this key until a reply removes it.
                            markDownloading(u);

                            result = true;
                        }
                    }
                    else
                    {
                        String p = currentMap.getPath(u);
                        currentMap.setStatus(u, CacheItem.Status.READY);
                        broadcastAlreadyCached(u, p);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The downloader's CANCELLED
     * reply then sets the status and releases the key and the count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String what)
    {
        if ((currentMap != null) && (what != null) && (what.length() > 0))
        {
            CacheItem.Status status = currentMap.getStatus(what);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
            {
                Intent intent = new Intent("com.mivorio.dev455392.app978224.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, what);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String u)
    {
        boolean result = false;
        // Returns true when every condition here holds, even if the path turns out to be empty or
        // the deletion fails later. The deletion's outcome arrives on its own, as a DELETED or
        // ERROR broadcast.
        if ((currentMap != null) && (u != null) && (u.length() > 0) && ConnectivityUtils.isAvailable() && currentMap.hasFile(u))
        {
            String p = currentMap.getPath(u);
            if ((p != null) && (p.length() > 0))
            {
                File localFile = new File(p);
                if (localFile.exists())
                {
                    // The map is captured here so the callback updates the map that was current
                    // when the delete was requested, even if switchCache replaces currentMap
                    // before the task finishes.
                    final AudioCacheMap map = currentMap;
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onDeleteFinished(boolean success)
                                {
                                    if (success)
                                    {
                                        map.setPresent(u, false);
                                        map.setStatus(u, CacheItem.Status.READY);
                                        broadcastDeleted(u, p);
                                    }
                                    else
                                    { // Can't delete, report it
                                        broadcastErrorMessage(u, getString(R.string.unable_to_delete_file, p));
                                    }
                                }
                            }).execute(p);
                }
                else
                {
                    // The file is already gone, so the entry is updated without any broadcast.
                    currentMap.setPresent(u, false);
                    currentMap.setStatus(u, CacheItem.Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * These accessors and setters act on whichever map is current. Once onDestroy has set
     * currentMap to null, they return empty defaults or do nothing.
     */
    public final String getCurrentDirectory()
    {
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri)
    {
        return (currentMap != null) ? currentMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isCached(String fromUri)
    {
        return (currentMap != null) && currentMap.contains(fromUri);
    }

    public final boolean isSaved(String fquid)
    {
        return (currentMap != null) && currentMap.hasFile(fquid);
    }

    public final void setItemPresent(String key, boolean present)
    {
        if (currentMap != null)
            currentMap.setPresent(key, present);
    }

    public final void setItemProgress(String key, int progress)
    {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status)
    {
        if (currentMap != null)
            currentMap.setProgressAndStatus(key, progress, status);
    }

    public final String getItemPath(String key)
    {
        return (currentMap != null) ? currentMap.getPath(key) : "";
    }

    public final String getItemKey(String path)
    {
        return (currentMap != null) ? currentMap.getKey(path) : "";
    }

    /**
     * All broadcast helpers add CATEGORY_DEFAULT, so they match filters that list that category.
     * They send only through the local broadcast manager.
     */
    final void broadcastDownloaded(String fquid, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fquid);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty EXTRA_FILE and no message, for failures where only the fact of the error is
     * reported.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The value passed as fileName goes into EXTRA_FILE. From mapListener and deleteCachedFile
     * that value is the source key, not a cache file name.
     */
    final void broadcastErrorMessage(String fileName, String msg)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String file, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can turn it back into the value with
        // CacheItem.Status.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores true under the prefixed key. apply writes to disk in the background, but the
     * in-memory value is updated at once, so an isMarkedNotFound call made straight after already
     * sees it.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences(SYNC_PREFS, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a key that has never been written.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean result = false;
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    SYNC_PREFS,
                    MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + fileName, false);
            }
        }
        return result;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    { //Receives FileDownloader broadcasts and applies them to the cache.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String cacheName, act = intent.getAction();

            cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // Each branch below acts only when the reply names the current cache file, or when the
            // current map already holds the key.
            boolean current = (cacheName != null) && cacheName.equals(currentFileName);

            // Download started
            if ("com.mivorio.dev455392.app978224.FileDownloader.broadcast.DOWNLOADING".equals(act))
            {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0) && ((current) || currentMap.contains(from)))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // Also marks keys here, so downloads the downloader reports as started are
                    // tracked even if enqueueDownload did not mark them.
                    markDownloading(from);
                    Intent notif = new Intent();
                    notif.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    notif.addCategory(Intent.CATEGORY_DEFAULT);
                    notif.putExtra(EXTRA_FROM_URI, from);
                    notif.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(notif);
                }
            }
            // Download finished
            if ("com.mivorio.dev455392.app978224.FileDownloader.broadcast.DOWNLOADED".equals(act))
            {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0))
                {
                    if ((current) || currentMap.contains(from))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setPresent(from, true);
                        currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent made the round trip through the downloader's extras.
                        // If its owner has cancelled it, send throws, and the exception is
                        // ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        {
                            PendingIntent assoc = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (assoc != null)
                            {
                                try
                                {
                                    assoc.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // Eat this one.  We can't do anything about it.
                                }
                            }
                        }
                        // Worked out before the key is removed, because isDownloading returns
                        // false once the key leaves pendingDownloads.
                        boolean foregrounded = current || isDownloading(from);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(from, path);
                        if (foregrounded)
                        {
                            // The counter is clamped at zero in case more replies arrive than
                            // calls to showForegroundNotification. Only the reply that brings it
                            // to zero saves and removes the notification.
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested for another cache file, whose key the current map does
                    // not hold, is handed to AudioCacheUpdater, which records it in that file. The
                    // updater's SAVED reply then releases the key and the foreground slot here. All
                    // three extras must be non-empty, or nothing is forwarded.
                    else
                    { // The download belongs to another cache file; let the updater record it there
                        // In a DOWNLOADED reply, EXTRA_TO_PATH holds the downloaded file's path,
                        // which is passed to the updater as EXTRA_PATH.
                        String cachedFileName = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((cacheName != null) && !cacheName.isEmpty() && (from != null) && !from.isEmpty() && (cachedFileName != null) && !cachedFileName.isEmpty())
                        {
                            Intent updaterIntent = new Intent(
                                    "com.mivorio.dev455392.app978224.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the reply's extras are copied first, including autoplay and
                            // the PendingIntent, so the updater's reply can carry them back. The
                            // three explicit puts then overwrite the keys the updater reads.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
                            updaterIntent.putExtra(EXTRA_KEY, from);
                            updaterIntent.putExtra(EXTRA_PATH, cachedFileName);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Download progress
            if ("com.mivorio.dev455392.app978224.FileDownloader.broadcast.PROGRESS".equals(act))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((current) || currentMap.contains(fromUri))
                    {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps only the file name for the notification text. For example,
                        // "/a/b/song.mp3" becomes "song.mp3". A path with no '/' is searched for
                        // '\\' instead, and a path with neither is used as it is.
                        if (toPath == null)
                            toPath = "";
                        else
                        {
                            int i = toPath.lastIndexOf('/');
                            if (i < 0)
                                i = toPath.lastIndexOf('\\');
                            if (i >= 0)
                                toPath = toPath.substring(i + 1);
                        }

                        // The byte counts are cast to int for NotificationCompat, and
                        // indeterminate is false, so the bar shows progress out of max.
                        Notification notification = getDownloadNotification()
                                .setContentText(toPath)
                                .setProgress((int) max, (int) progress, false)
                                .build();

                        // notify updates the existing notification without calling
                        // startForeground, so progress updates do not change activeDownloads.
                        notificationManager.notify(AudioCacheService.NOTIFICATION_ID, notification);
                    }
                }
            }

            // Download cancelled
            if ("com.mivorio.dev455392.app978224.FileDownloader.broadcast.CANCELLED".equals(act))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((current) || currentMap.contains(fromUri))
                    {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // The status is always set to CANCELLED for a matching key, but the key
                        // and the count are released only when the reply belongs to the current
                        // cache or the key is pending.
                        if (current || isDownloading(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Download failed
            if ("com.mivorio.dev455392.app978224.FileDownloader.broadcast.ERROR".equals(act))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((current) || currentMap.contains(fromUri))
                    {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // When the downloader sends a message, it is put under EXTRA_FILE, not
                        // EXTRA_ERROR_MESSAGE. Without a message, the generic broadcastError is
                        // sent.
                        if ((msg != null) && (msg.length() > 0))
                        {
                            Intent notif = new Intent();
                            notif.setAction(AudioCacheService.BROADCAST_ERROR);
                            notif.addCategory(Intent.CATEGORY_DEFAULT);
                            notif.putExtra(EXTRA_FILE, msg);
                            broadcastManager.sendBroadcast(notif);
                        }
                        else
                        {
                            broadcastError();
                        }
                        // Uses the same release rule as CANCELLED: the last reply that brings the
                        // count to zero saves any changes and leaves the foreground.
                        if (current || isDownloading(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    { //Receives results from incomplete or completed Saver Service actions.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any name other than the pending save are ignored, so an older save
                // finishing late does not advance lastSaveTime.
                if ((fileName != null) && fileName.equals(pendingSaveName))
                {
                    // Copying the start time, not the current time, keeps changes made while the
                    // save ran counted as unsaved.
                    lastSaveTime = pendingSaveTime;
                    Intent notif = new Intent();
                    notif.setAction(BROADCAST_SAVED);
                    notif.addCategory(Intent.CATEGORY_DEFAULT);
                    notif.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notif);
                    pendingSaveName = "";
                    // A queued load starts only after the pending save has replied.
                    // pendingSaveName is already cleared by then.
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0))
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime unchanged, so the same changes still count
                // as unsaved, but the queued load still runs.
                if ((fileName != null) && fileName.equals(pendingSaveName))
                {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0))
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save is handled the same way as a cancelled one, except that it sends a
                // generic ERROR instead of CANCELLED.
                if ((fileName != null) && fileName.equals(pendingSaveName))
                {
                    broadcastError();
                    pendingSaveName = "";
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0))
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    { //Receives results from incomplete or completed Loader Service actions.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0))
                {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        // Merges only into a cache other than the one whose file was loaded. The
                        // loaded map must be in the registry under its own name.
                        if ((fileName.length() > 0) && !fileName.equals(currentFileName))
                        {
                            AudioCacheMap map = getMap(fileName);
                            if (map != null)
                            {
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes current under the current name. For example, if current
                                // "a" holds k1 and merged file "b" holds k2, then "a" ends up
                                // holding both k1 and k2.
                                if ((map != currentMap) && (currentMap != null))
                                    map.merge(currentMap);
                                currentMap = map;
                                registerMap(currentFileName, currentMap);

                                // The merged file sits in the app's private files directory. Its
                                // deletion runs in the background, and the result is not checked.
                                final File f = getFileStreamPath(fileName);
                                final String p = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                            {
                                                @Override
                                                public final void onDeleteFinished(boolean success)
                                                {
                                                }
                                            }).execute(p);
                                }
                                // The merged name is flagged and removed from the registry, so
                                // loadAndMerge does not request it again and getMap no longer
                                // returns its map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                // Stamping the change time makes hasUnsavedChanges true, so the
                                // next save writes the combined map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);

                            }
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // getMap now returns the map registered for this name, so setCurrent's
                        // registered-map branch runs. When that map is not currentMap, the current
                        // entries are merged into it.
                        setCurrent(fileName, true);
                        if (fileName.equals(queuedLoadName))
                            queuedLoadName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    }
                    else if (fileName.equals(pendingLoadName))
                        pendingLoadName = "";
                }
            }
            else if ("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the pending load is reported as cancelled. Other names are ignored.
                if ((fileName != null) && fileName.equals(pendingLoadName))
                {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            }
            else if ("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file for a merge request is flagged so it is not asked for again. A
                // missing file for a plain load is reported only when it is the pending load.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && fileName.equals(pendingLoadName))
                {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
            else if ("com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are ignored. Errors from plain loads are reported only
                // for the pending name.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && (fileName != null) && fileName.equals(pendingLoadName))
                {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    { //Receives results from any completed Updater Service actions, so it can release downloaded items.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater has recorded a download that finished for another cache file.
                // Autoplay is handled as in FileDownloaderReceiver, using the extras that were
                // copied into the updater request.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent assoc = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (assoc != null)
                        {
                            try
                            {
                                assoc.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // Eat this one.  We can't do anything about it.
                            }
                        }
                    }
                    // A pending key is released, with the same counting rule as the downloader
                    // replies. A key that is not pending is still announced as downloaded, but the
                    // count is not touched.
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                // A cancelled update only releases a pending key and its count. Nothing is
                // broadcast.
                if ((key != null) && (key.length() > 0) && isDownloading(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                // A failed update is handled the same way as a cancelled one: the key and count
                // are released without a broadcast.
                if ((key != null) && (key.length() > 0) && isDownloading(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
