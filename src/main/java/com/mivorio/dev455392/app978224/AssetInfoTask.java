package com.mivorio.dev455392.app978224;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track bundled in the app's assets, given its AssetFileDescriptor,
 * which is closed afterwards.
 */
final class AssetInfoTask extends InfoTask {
    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadedItem load(Object source) {
        // A source of any other type throws ClassCastException here, before the try, so it is not
        // turned into null.
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's bytes inside the file the descriptor
            // points to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null instead of an exception.
            return null;
        } finally {
            // Runs on both return paths, so the retriever is released and the descriptor closed
            // after success as well.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // Nothing left to release
            }
        }
    }
}
