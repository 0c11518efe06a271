package com.mivorio.dev455392.app978224;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the file's map (the
 * registered one, else the file read, else a new map) gets the key's path, flag and DOWNLOADED
 * status and is written back. SAVED or ERROR carries the request's extras back, autoplay included.
 * AudioCacheService starts it as a foreground service, on the notification channel it created.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev455392.app978224.AudioCacheUpdater.action.SET_DOWNLOADED",
            BROADCAST_SAVED = "com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.SAVED",
            BROADCAST_ERROR = "com.mivorio.dev455392.app978224.AudioCacheUpdater.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A service started as a foreground service has to call startForeground soon after it
        // starts, so this happens before any intent is handled.
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        // Starts as ERROR so that any IOException below ends in the error broadcast; only a
        // finished write turns it into SAVED.
        String action = BROADCAST_ERROR;
        try
        {
            // A map already registered is updated in place, so its other holders see the new
            // entry.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null)
            {
                // A file not yet on storage starts an empty map instead of failing the read.
                map = getFileStreamPath(fileName).exists()
                        ? AudioCacheMap.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                // Registered so that later requests for this file reuse this map instead of
                // reading the file again.
                AudioCacheService.registerMap(fileName, map);
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setPresent(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The write comes last, so SAVED is sent only once path, flag and status are all on
            // storage.
            map.write(this, fileName);
            action = BROADCAST_SAVED;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(reply);
    }
}
