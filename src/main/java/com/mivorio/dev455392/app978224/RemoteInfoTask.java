/*
 * Opens the source as a URL and reads its metadata. It yields null on any runtime failure.
 */
package com.mivorio.dev455392.app978224;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at a URL.
 */
final class RemoteInfoTask extends InfoTask {
    RemoteInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadedItem load(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) source, new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // This also covers a source that is not a String, whose cast throws.
            return null;
        } finally {
            release(retriever);
        }
    }
}
