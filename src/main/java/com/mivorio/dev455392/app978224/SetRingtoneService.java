package com.mivorio.dev455392.app978224;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound: copies the track
 * (a bundled asset, or a file at a URL) into the shared Ringtones / Notifications / Alarms folder
 * through the media store and sets it as the chosen sound; then broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev455392.app978224.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent; nothing is broadcast then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // When no type is given, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A live stream has no end to copy, and an empty location names no file; both end in the
        // ERROR broadcast.
        if (item != null && !item.type.isLiveStream() && !TextUtils.isEmpty(item.location)) {
            try {
                Uri uri = copyToSharedStorage(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter must also list CATEGORY_DEFAULT, or this broadcast does not match
        // it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Adds the track to the media store in the shared folder for its sound type and copies its
     * audio there; the track's media-store URI, or null when the store refused it.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, ringtone included, goes to the Ringtones
        // folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file is named after the last path segment of the location, so "a/b/tone.mp3" gives
        // "tone.mp3". The MIME type is guessed from that name and is null for an unknown
        // extension.
        String name = Uri.parse(item.location).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android 10 the file is written into the folder, then recorded by its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing file of the same name is truncated and overwritten.
            File sound = new File(dir, name);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (OutputStream out = new FileOutputStream(sound)) {
                copyAudio(item, folder, out);
            }
            // The media store is told of the file only after it has been fully written.
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // From Android 10 the media store makes the file; it stays hidden until it is written.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means the store refused the row; nothing is written and null goes back to the
        // caller.
        if (uri != null) {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copyAudio(item, folder, out);
            }
            // Only IS_PENDING goes into the update, so the other columns stay as inserted.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }

    /** Copies a bundled track from the assets (under folder, if any), or a remote one from its URL. */
    private void copyAudio(AudioItem item, String folder, OutputStream out) throws IOException {
        // Assets are looked up under the folder when one is given, so folder "audio" and location
        // "x.wav" open "audio/x.wav". A remote track ignores the folder.
        String assetName = TextUtils.isEmpty(folder) ? item.location : folder + "/" + item.location;
        // This method closes the input stream; the caller owns and closes the output stream.
        try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.location).openStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
