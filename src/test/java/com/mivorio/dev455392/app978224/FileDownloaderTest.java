/*
 * Tests FileDownloader against a local HTTP server on a free port with three paths: a 3 MiB audio
 * file, a short HTML page, and a slow audio file. The slow file sends 1 KiB and then waits on a
 * latch before the rest. A local broadcast receiver records every intent the downloader sends.
 * await polls the main looper in real time, up to ten seconds, until a wanted action appears.
 * Tests check the saved bytes, progress, echoed request extras, errors for a refused type, a dead
 * server and a missing target, and cancel intents with and without a URL.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, filled in setUp with a repeating 256-byte pattern so a
     * saved copy can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow response after its first 1024 bytes until counted down, or for at most 10
     * seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Counts only requests for /track.mp3, so a test can tell whether the downloader fetched it
     * again.
     */
    private int hits;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            hits++;
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(AUDIO); }
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The declared length 4 matches the 4 bytes of "<p/>".
            ex.sendResponseHeaders(200, 4);
            try (OutputStream out = ex.getResponseBody()) { out.write("<p/>".getBytes()); }
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO, 0, 1024);
                out.flush();
                // The handler waits here while the test cancels. Exceptions from the wait or the
                // later writes are ignored.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1024, AUDIO.length - 1024);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_DOWNLOADING);
        filter.addAction(FileDownloader.ACTION_PROGRESS);
        filter.addAction(FileDownloader.ACTION_DOWNLOADED);
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        filter.addAction(FileDownloader.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a slow handler still waiting before the server stops, so it does not hold a
        // server thread for 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String url, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        // An extra the downloader does not use itself; the done broadcast must carry it back
        // unchanged.
        intent.putExtra("request.tag", "kept");
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        // HTML is refused even though the accept header only asks for audio.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused);
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until a broadcast with the given action arrives. */
    private Intent await(String action) throws InterruptedException {
        // The limit is real time, not looper time, because the transfer and the server run on
        // their own threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans every broadcast received so far, so one that arrived before the call is also
            // found. Its order is kept in received.
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) return intent;
            }
            Thread.sleep(20);
        }
        // On timeout, the message lists the actions that did arrive.
        throw new AssertionError("no " + action + " in " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void downloadsToFileWithProgressAndEchoedExtras() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp3");
        start(request(base + "/track.mp3", target));

        Intent done = await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("kept", done.getStringExtra("request.tag"));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        // The first broadcast of a download is DOWNLOADING.
        assertEquals(FileDownloader.ACTION_DOWNLOADING, received.get(0).getAction());
        Intent progress = await(FileDownloader.ACTION_PROGRESS);
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The first progress broadcast gives the full 3,145,728 bytes as total and already reports
        // at least 2048 KiB.
        assertTrue(progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) >= 2048 * 1024);
    }

    @Test
    public void downloadsIntoFolderAndKeepsExistingFileWithoutOverwrite() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        // Given a folder, the downloader names the file after the URL's last segment, here
        // track.mp3.
        start(request(base + "/track.mp3", folder));
        File named = new File(await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(new File(folder, "track.mp3"), named);
        assertEquals(AUDIO.length, named.length());

        // Replaces the file with 3 bytes and asks again without overwrite. The download completes,
        // yet the server sees no second request and the 3 bytes stay.
        Files.write(named.toPath(), new byte[] {1, 2, 3});
        received.clear();
        Intent again = request(base + "/track.mp3", named);
        again.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        start(again);
        await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals(1, hits);
        assertEquals(3, named.length());
    }

    @Test
    public void refusedTypeAndDeadServerAndMissingTargetBroadcastError() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.mp3");
        start(request(base + "/page", target));
        // /page answers text/html, a refused type, so the error names it and no DOWNLOADED
        // follows.
        assertTrue(await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(actions().contains(FileDownloader.ACTION_DOWNLOADED));

        received.clear();
        // With the server stopped the connection fails, and the error carries the source URL.
        server.stop(0);
        start(request(base + "/track.mp3", target));
        assertEquals(base + "/track.mp3", await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_FROM_URI));

        received.clear();
        Intent noTarget = request(base + "/track.mp3", target);
        // Without a target path the request is rejected with the invalid-parameters message.
        noTarget.removeExtra(FileDownloader.EXTRA_TO_PATH);
        start(noTarget);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelIntentStopsRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = start(request(url, target));
        // Waits for DOWNLOADING so the transfer is under way, its response held back after 1 KiB,
        // when the cancel arrives.
        await(FileDownloader.ACTION_DOWNLOADING);

        Intent cancel = new Intent("com.mivorio.dev455392.app978224.FileDownloader.action.CANCEL", null,
                RuntimeEnvironment.getApplication(), FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        // The cancel goes to the same service instance as start id 2, while the first download
        // still runs.
        controller.withIntent(cancel).startCommand(0, 2);
        assertEquals(url, await(FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        release.countDown();
        // After the rest of the data is released, 300 ms of real time must pass with no DOWNLOADED
        // arriving.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions().contains(FileDownloader.ACTION_DOWNLOADED));
    }

    @Test
    public void cancelIntentWithoutExtrasStopsWhateverRuns() throws Exception {
        String url = base + "/slow.mp3";
        ServiceController<FileDownloader> controller =
                start(request(url, new File(RuntimeEnvironment.getApplication().getCacheDir(), "any.mp3")));
        await(FileDownloader.ACTION_DOWNLOADING);
        // A cancel with no URL or timestamp stops the running download, and the CANCELLED
        // broadcast still names its URL.
        controller.withIntent(new Intent("com.mivorio.dev455392.app978224.FileDownloader.action.CANCEL", null,
                RuntimeEnvironment.getApplication(), FileDownloader.class)).startCommand(0, 2);
        assertEquals(url, await(FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }
}
