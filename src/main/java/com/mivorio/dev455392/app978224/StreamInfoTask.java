package com.mivorio.dev455392.app978224;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page (/7.html) of the SHOUTcast server a live stream plays from, given
 * the stream's location, and reports the outcome and the statistics to a DataListener.
 */
final class StreamInfoTask extends InfoTask {
    interface DataListener {
        /** The stream's statistics; LoadedItem.empty() when there are none. */
        void onDataLoaded(LoadedItem info);

        /**
         * How the fetch went (STATUS_*), with the stream location as the task was given it.
         * Called before onDataLoaded.
         */
        void onLoadStatus(String location, int statusCode);
    }

    static final int STATUS_OK = 0;
    /** The page could not be fetched. */
    static final int STATUS_FETCH_FAILED = -1;
    /** The server answered with something that is not a statistics page. */
    static final int STATUS_NOT_STATISTICS = -3;

    private static final int MAX_PAGE_BYTES = 8192;
    private static final int TIMEOUT_MS = 10000;

    private final DataListener listener;
    /**
     * Written by load on the worker thread and read in onPostExecute on the main thread, hence
     * volatile.
     */
    private volatile String location;
    private volatile int statusCode = STATUS_FETCH_FAILED;

    StreamInfoTask(DataListener listener) {
        // There is no InfoTask callback; results reach the DataListener from onPostExecute.
        super(null);
        this.listener = listener;
    }

    @Override
    protected LoadedItem load(Object source) {
        location = (String) source;
        String page;
        try {
            URL stream = new URL(location);
            URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            page = fetch(statistics);
        } catch (IOException e) {
            statusCode = STATUS_FETCH_FAILED;
            return LoadedItem.empty();
        }
        LoadedItem item = LoadedItem.fromStatisticsPage(page);
        // A null item means the text was not a statistics page; the listener still gets an empty
        // item, never null.
        statusCode = (item != null) ? STATUS_OK : STATUS_NOT_STATISTICS;
        return (item != null) ? item : LoadedItem.empty();
    }

    /**
     * The start of the page: a server that answers with the stream itself instead is read no
     * further than MAX_PAGE_BYTES.
     */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves its statistics pages to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any answer outside 2xx counts as a failed fetch.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                // The cap is checked before each read, so the page can overrun it by less than one
                // buffer: at most 8191 + 1024 = 9215 bytes.
                while (page.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1) {
                    page.write(buffer, 0, read);
                }
            }
            // ISO-8859-1 maps every byte to one char, so no byte sequence fails to decode.
            return page.toString("ISO-8859-1");
        } finally {
            // The connection is released even when the status check or a read throws.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadedItem loadedItem) {
        // The status goes out before the data, as the DataListener contract promises.
        listener.onLoadStatus(location, statusCode);
        listener.onDataLoaded(loadedItem);
    }
}
