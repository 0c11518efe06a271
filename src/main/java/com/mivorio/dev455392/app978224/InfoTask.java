package com.mivorio.dev455392.app978224;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info off the main thread and hands the result to a callback on the main
 * thread; a cancelled task hands over nothing.
 */
abstract class InfoTask extends AsyncTask<Object, Void, LoadedItem> {
    /**
     * Runs on the main thread from onPostExecute, so it may touch views.
     */
    abstract static class Callback {
        /** The info found; null when it could not be read. */
        protected abstract void onLoaded(LoadedItem loadedItem);
    }

    private final Callback callback;

    InfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Reads the info of one source (a location or a file descriptor, by task). */
    protected abstract LoadedItem load(Object source);

    @Override
    protected LoadedItem doInBackground(Object... sources) {
        // Only the first source is read; start the task with execute(source).
        return load(sources[0]);
    }

    @Override
    protected void onPostExecute(LoadedItem loadedItem) {
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onLoaded(loadedItem);
        }
    }

    /**
     * The title and bitrate in the metadata of the data source set on the retriever; throws a
     * RuntimeException when the host cannot read it.
     */
    static LoadedItem readMetadata(MediaMetadataRetriever retriever) {
        // A missing title becomes "" through the constructor.
        LoadedItem item = new LoadedItem(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The retriever gives bit/s and the field holds kbit/s: "128000" gives 128 and
            // "127999" gives 127. A non-numeric value throws NumberFormatException.
            item.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return item;
    }

    /**
     * Every failure is swallowed, so this can be called from a finally block without hiding the
     * first error.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Released already
        }
    }
}
