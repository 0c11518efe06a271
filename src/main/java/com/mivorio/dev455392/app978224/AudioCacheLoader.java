/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread and each
 * one always ends in exactly one reply broadcast. A successful read replaces whatever map
 * AudioCacheService had registered under that file name; a failed read leaves the registration as
 * it was.
 */
package com.mivorio.dev455392.app978224;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the named cache file from the app's files folder, registers its map under that name with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * merge-and-delete flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.LOADED",
            BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            BROADCAST_ERROR = "com.mivorio.dev455392.app978224.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // FILE_NOT_FOUND is the default, so both a missing file name and a file that does not
        // exist end here without any read being tried.
        String action = BROADCAST_FILE_NOT_FOUND;
        if ((fileName != null) && getFileStreamPath(fileName).exists())
        {
            try
            {
                // The map is registered before the reply goes out, so a LOADED receiver can fetch
                // it from AudioCacheService right away.
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
                action = BROADCAST_LOADED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is passed back unchanged, with false when the request had none, so the receiver
        // can tell what the load was for.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(reply);
    }
}
