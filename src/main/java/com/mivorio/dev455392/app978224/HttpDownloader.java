/*
 * download opens the connection and rejects a non-2xx response or a listed MIME type with
 * IOException. It then hands the callback the total size before it reads the report step, and
 * streams the body to the file in 8 KB reads. Progress is reported whenever at least one step of
 * new bytes has arrived, and once more at the end. The callback can stop the copy early by
 * returning true, and the connection is disconnected on every path.
 */
package com.mivorio.dev455392.app978224;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies one HTTP resource into a file, reporting progress through a {@link ProgressCallback}.
 */
final class HttpDownloader {
    interface ProgressCallback {
        /** Bytes between two progress reports; read after setTotalBytes. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download is to stop. */
        boolean reportProgress(long currentBytes);
    }

    private HttpDownloader() {
    }

    static void download(String fromUri, File targetFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // This drops parameters such as charset, so "audio/mpeg; charset=x" is checked as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            // A step of zero or less is raised to 1, so each report needs at least one new byte.
            int step = Math.max(1, callback.getBufferSize());

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                long nextReport = step;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    if (current >= nextReport) {
                        // The next threshold counts from the bytes actually read, not from the old
                        // threshold: with step 1000 and 8192-byte reads, reports come at 8192,
                        // 16384 and so on.
                        nextReport = current + step;
                        if (callback.reportProgress(current)) {
                            // An early stop skips the final report and leaves the partly written
                            // file in place.
                            return;
                        }
                    }
                }
                callback.reportProgress(current);
            }
        } finally {
            connection.disconnect();
        }
    }
}
