package com.mivorio.dev455392.app978224;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the requested file name to that file in the app's files
 * folder, and broadcasts SAVED or ERROR with the file name. AudioCacheService starts it as a
 * foreground service, on the notification channel it created.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.SAVED",
            BROADCAST_ERROR = "com.mivorio.dev455392.app978224.AudioCacheSaver.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Called in onCreate, so the foreground notification is up before the first intent is
        // handled; the "audio_cache" channel must already exist.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when no map is registered under this name or the name is missing, which gives
        // ERROR.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // Kept unless the write succeeds.
        String action = BROADCAST_ERROR;
        if (map != null)
        {
            try
            {
                // Runs on the worker thread, so the file write stays off the main thread.
                map.write(this, fileName);
                action = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's reply, this one carries no merge-and-delete flag.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(reply);
    }
}
