/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * download's progress and outcome as local broadcasts. onHandleIntent reads the request extras and
 * hands them to downloadFile. downloadFile holds a Wi-Fi lock while HttpDownloader fetches the
 * file, and a ProgressReporter sends progress broadcasts during the fetch. Cancel intents are
 * handled in onStartCommand on the main thread, which sets volatile flags that the worker and the
 * current reporter read. Each broadcast carries the extras of the request that caused it, so
 * receivers can match it to their request.
 */
package com.mivorio.dev455392.app978224;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Intents with this action are acted on only in onStartCommand; onHandleIntent returns at once
     * for them.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev455392.app978224.FileDownloader.action.CANCEL";

    public static final String ACTION_DOWNLOADING =
            "com.mivorio.dev455392.app978224.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED =
            "com.mivorio.dev455392.app978224.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_PROGRESS =
            "com.mivorio.dev455392.app978224.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED =
            "com.mivorio.dev455392.app978224.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR =
            "com.mivorio.dev455392.app978224.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev455392.app978224.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev455392.app978224.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev455392.app978224.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev455392.app978224.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev455392.app978224.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev455392.app978224.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev455392.app978224.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev455392.app978224.extra.TOTAL_BYTES";

    /**
     * Request time stamp; 0, the default when it is absent, turns off the age check on cancels.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev455392.app978224.extra.TIMESTAMP";

    /**
     * Set on the worker thread and read on the main thread by cancel handling, hence volatile.
     */
    private volatile String downloadUri;
    LocalBroadcastManager broadcastManager;
    /**
     * Once set it stays true for this service instance, so later queued requests also end as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile long requestTimestamp;
    /**
     * Replaced for each download, so a cancel reaches only the one in progress.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled when the service is destroyed, so its reporter
        // returns true on its next progress call.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long requestStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel request older than the running download does not apply to it.
                    boolean theOne =
                            (requestStamp == 0 || requestTimestamp == 0 ||
                                    requestStamp >= requestTimestamp);

                    // A cancel with no URI cancels whatever is running; an empty URI never
                    // matches. A matching URI also needs a stamp that is not older than the
                    // current request's.
                    if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) &&
                            theOne)) {
                        cancelled = true;
                        if (reporter != null) {
                            reporter.cancelled = true;
                        }
                        broadcastCancelled(downloadUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancel included, is still passed on and so also reaches onHandleIntent,
        // which ignores the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Recorded before downloading starts, so cancel requests arriving during the download can
        // compare against this URI and stamp.
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no overwrite extra, existing files are replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (downloadUri != null && toPath != null) {
            final File targetFile =
                    downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                            intent);

            // A cancelled download is reported as cancelled even when downloadFile returned a
            // file. A null file means an error broadcast was already sent, so nothing more is
            // sent.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (targetFile != null) {
                broadcastDownloaded(downloadUri, targetFile.getAbsolutePath(), intent);
            }
        } else {
            // Missing URI or target path: only an error is broadcast, and downloadUri may be null
            // here.
            broadcastError(downloadUri,
                    getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent source) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent source) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent source) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent extras) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);
        // A directory target gets a file name guessed from the URI; this exception is not caught
        // in this class.
        if (targetFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            targetFile = new File(targetFile, fileName);
        }

        // Existing file kept: it is returned without downloading and the caller still broadcasts
        // it as downloaded.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block undoes the
                    // acquire however the download ends. A failed acquire is logged and the
                    // download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, targetFile.getAbsolutePath(), extras);
                // The reporter gets its own copy of the request intent so that progress broadcasts
                // carry the request's extras.
                reporter = new ProgressReporter(fromUri, new Intent(extras));

                HttpDownloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, reporter);
                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();

                // Broadcasts the IOException message as the error and falls through to return
                // null.
                broadcastError(fromUri, e.getMessage(), extras);
            }
        }
        finally {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent source) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback through which HttpDownloader sets the total size, asks for a chunk size and reports
     * byte counts.
     */
    final class ProgressReporter implements HttpDownloader.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Report progress every 5% of the total, but at least every 2 MiB.
        @Override
        public final int getBufferSize() {
            // For a 100 MiB total this gives 5 MiB. For 10 MiB the 5% is 0.5 MiB, so the 2 MiB
            // floor applies. Before the total is set, totalBytes is 0 and the result is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long currentBytes) {
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    intent.putExtras(this.intent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns true once a cancel or onDestroy has set the flag. While the flag is set, no
            // progress broadcast is sent.
            return cancelled;
        }
    }
}
