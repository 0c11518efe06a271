/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and records each local
 * broadcast from the service and its helpers as a short event string. The service is created once
 * per test and reached through its binder. Services it starts, such as the downloader, loader,
 * saver and updater, do not run by themselves: runNext takes them from the started-service queue
 * one at a time, so each test decides when every step happens and then checks the ordered events,
 * the files and the cache state. A latch can hold a response partway through its body, keeping a
 * download running long enough to cancel.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * 3000 zero bytes, served as every track and sent in two writes of 1000 and 2000 bytes.
     */
    private static final byte[] AUDIO = new byte[3000];
    /**
     * Holds a "/slow" response after its first 1000 bytes; tearDown counts it down so no server
     * thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Events in arrival order; the tests compare whole lists, so order matters.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            String action = intent.getAction();
            // Keeps the part of the action after its last dot, then the status and the file name
            // when present; an action ending in ".STATUS_CHANGE" with status QUEUED gives
            // "STATUS_CHANGE QUEUED".
            events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "") + (name != null ? " " + name : ""));
        }
    };
    private Application app;
    private HttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the URL is built from the port it actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is announced up front as 3000, so a body stopped early is an incomplete
            // download.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(AUDIO, 0, 1000);
                out.flush();
                // Only paths starting with "/slow" wait, for at most 10 seconds, between the two
                // writes.
                if (exchange.getRequestURI().getPath().startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                // Writes bytes 1000 to 2999, the remaining 2000.
                out.write(AUDIO, 1000, 2000);
            }
            catch (InterruptedException e)
            {
                // The handler may throw only IOException, so an interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR, FileDownloader.ACTION_CANCELLED})
            filter.addAction(action);
        // Lists the default category so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Bound as the screens bind it: the service is read from its ServiceBinder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Gets the service from its binder's serviceRef rather than from the controller.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    @After
    public void tearDown()
    {
        // Released before the service is destroyed, so a held response can finish.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void await(BooleanSupplier condition)
    {
        // Polls for up to 10 seconds, running the main looper 10 ms between checks so queued
        // broadcasts are delivered, and fails with the events seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the next service the app started, with its own intent, as the host would. */
    private ServiceController<?> runNext(Class<?> expected)
    {
        // Takes the oldest queued start request; null means nothing was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no started service; events " + events, intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) expected;
        // Builds the named service with the very intent that was queued and starts it once with
        // start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void runAndAwait(Class<?> expected, String event)
    {
        runNext(expected);
        // Waits until the event is recorded, however many others come first.
        await(() -> events.contains(event));
    }

    private String download()
    {
        // The service must accept the request before the queued downloader is run.
        assertTrue(service.download(url));
        runAndAwait(FileDownloader.class, "DOWNLOADED");
        // The cached file's path, for later file checks.
        return service.getItemPath(url);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception
    {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Starting through an intent with autoplay extras, as a screen would ask for a download
        // and play.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay)).startCommand(0, 1);
        // The service runs in the foreground with the download notification while the download is
        // pending.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        // The URL counts as cached as soon as it is queued; it is saved only once the file is
        // downloaded.
        assertTrue(service.isCached(url));

        runAndAwait(FileDownloader.class, "DOWNLOADED");
        // The status moves queued, downloading, downloaded, and the final DOWNLOADED event comes
        // last.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(service.isSaved(url));
        assertEquals(url, service.getItemKey(service.getItemPath(url)));
        // The autoplay PendingIntent was sent when the download finished.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With no download left, the foreground state ends and the notification is removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void aCachedTrackIsAnsweredFromTheCache()
    {
        String path = download();
        events.clear();
        // A second request for a URL that is already saved.
        assertTrue(service.enqueueDownload(url, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        // Answered at once from the cache: the status becomes READY, ALREADY_IN_CACHE follows, and
        // no downloader is started.
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, service.getItemPath(url));
        // A request answered from the cache leaves the foreground state off.
        assertTrue("no download, so no download notification", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload()
    {
        // The "/slow" path makes the server hold the body after 1000 bytes, so the download is
        // still running when cancelled.
        url = url.replace("/track", "/slow");
        assertTrue(service.download(url));
        ServiceController<?> downloader = runNext(FileDownloader.class);
        await(() -> events.contains("STATUS_CHANGE DOWNLOADING"));

        // Cancelling queues another start of the downloader; it is handed to the running instance
        // with start id 2.
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2);
        // The downloader stopped itself; the host destroys it, which drops the queued cancel.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Destroying the stopped downloader drops the queued cancel, as the comment above says.
        downloader.destroy();
        // The service marks the item CANCELLED and leaves the foreground even before the held
        // response ends.
        await(() -> events.contains("STATUS_CHANGE CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Releasing the response lets the download thread end; a second bare CANCELLED event must
        // follow, and the file is then not saved.
        release.countDown();
        await(() -> events.stream().filter("CANCELLED"::equals).count() == 2);
        assertFalse(service.isSaved(url));
    }

    @Test
    public void deletesACachedFile()
    {
        File file = new File(download());
        events.clear();
        // Deleting through an intent, as a screen would ask for it.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isSaved(url));
        // The file goes, but the entry stays, with status READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void aDeleteFinishingAfterTheServiceIsDestroyedIsStillReported()
    {
        File file = new File(download());
        events.clear();
        // The delete is requested directly and the service destroyed at once.
        assertTrue(service.deleteCachedFile(url));
        controller.destroy();
        // The DELETED event must still arrive after the destroy.
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void savesAndLoadsACacheMap() throws Exception
    {
        // A name with nothing saved under it yet; its first load ends in ERROR.
        service.switchCache("save.dat");
        runAndAwait(AudioCacheLoader.class, "ERROR");
        String path = download();
        // A save intent with no file name saves the current cache, here save.dat.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)).startCommand(0, 2);
        runAndAwait(AudioCacheSaver.class, "SAVED save.dat");
        // The file on disk holds the downloaded URL.
        assertTrue(AudioCacheMap.read(app, "save.dat").hasFile(url));

        AudioCacheMap before = AudioCacheService.getMap("save.dat");
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)).startCommand(0, 3);
        runAndAwait(AudioCacheLoader.class, "LOADED save.dat");
        // Loading replaces the map object under the name instead of filling the old one.
        assertNotSame(before, AudioCacheService.getMap("save.dat"));
        assertTrue(service.isSaved(url));
        // After the reload the URL maps to the same file path.
        assertEquals(path, service.getItemPath(url));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedAfterIt() throws Exception
    {
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "changed.dat");
        controller.withIntent(save).startCommand(0, 1);
        // A short pause puts the change after the save request.
        Thread.sleep(5);
        // Changes the cache while the first save has not yet run.
        service.setItemStatus(url, CacheItem.Status.ERROR);
        runAndAwait(AudioCacheSaver.class, "SAVED changed.dat");
        // A save asked for only if the cache changed still starts a saver, since the change came
        // after the first save began.
        controller.withIntent(save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        assertNotNull("the change came after the save began", shadowOf(app).getNextStartedService());
    }

    @Test
    public void aLoadForAnotherNameThanTheCurrentCanBeAskedForAgain()
    {
        // Also records the loader's own LOADED broadcast.
        IntentFilter loaded = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, loaded);
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
        // The same intent with the action swapped writes other.dat first, so it can be loaded.
        controller.withIntent(new Intent(load).setAction(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 1);
        runAndAwait(AudioCacheSaver.class, "SAVED other.dat");
        controller.withIntent(load).startCommand(0, 2);
        runAndAwait(AudioCacheLoader.class, "LOADED other.dat");
        // A second load of the same name after the first one's reply starts another loader, so it
        // is not refused as already done.
        controller.withIntent(load).startCommand(0, 3);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theUnnamedCacheIsKeptWhenTheFirstNameIsSwitchedTo()
    {
        download();
        // The first switch to a name keeps the entries gathered before any name was set.
        service.switchCache("first-name.dat");
        runAndAwait(AudioCacheLoader.class, "ERROR");
        assertTrue(service.isSaved(url));
    }

    @Test
    public void switchesCacheAndMergesAnotherIntoIt()
    {
        service.switchCache("screen.dat");
        runAndAwait(AudioCacheLoader.class, "ERROR");
        download();
        // As the screens do once bound: the shared cache first, then the screen's cache merged in.
        service.switchCache("shared.dat");
        // shared.dat does not know the URL downloaded under screen.dat.
        assertFalse(service.isCached(url));
        runAndAwait(AudioCacheSaver.class, "SAVED screen.dat");
        runNext(AudioCacheLoader.class);
        // Merges screen.dat into the current cache, shared.dat.
        service.loadAndMerge("screen.dat");
        runAndAwait(AudioCacheLoader.class, "LOADED screen.dat");
        assertTrue(service.isSaved(url));
        // Once merged, the file and its kept map are both dropped.
        await(() -> !app.getFileStreamPath("screen.dat").exists());
        assertNull(AudioCacheService.getMap("screen.dat"));
        service.loadAndMerge("screen.dat");
        // A second merge of the same name starts no loader.
        assertNull("a merged file is not loaded again", shadowOf(app).getNextStartedService());
    }

    @Test
    public void aMissingMergeFileIsMarkedNotFoundAndNotAskedForAgain()
    {
        service.switchCache("current.dat");
        runAndAwait(AudioCacheLoader.class, "ERROR");
        // Merging the current name into itself starts nothing.
        service.loadAndMerge("current.dat");
        assertNull("the current cache is not merged into itself", shadowOf(app).getNextStartedService());
        service.loadAndMerge("missing.dat");
        runNext(AudioCacheLoader.class);
        // A missing merge file is recorded as "notfound_" plus its name in the sync preferences.
        await(() -> app.getSharedPreferences(AudioCacheService.SYNC_PREFS, 0).contains("notfound_missing.dat"));
        // Only the ERROR from the first switch is recorded; the failed merge sends no event.
        assertEquals("nothing waited on the merge, so nothing is reported", List.of("ERROR"), events);
        service.loadAndMerge("missing.dat");
        // A name marked as not found starts no loader again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aSaveForTheNamePendingIsDroppedUntilItsReply()
    {
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "pending.dat");
        controller.withIntent(save).startCommand(0, 1);
        // A second save for the same name while the first is pending is dropped.
        controller.withIntent(save).startCommand(0, 2);
        runAndAwait(AudioCacheSaver.class, "SAVED pending.dat");
        // Only one saver was started for the two requests.
        assertNull(shadowOf(app).getNextStartedService());
        controller.withIntent(save).startCommand(0, 3);
        // Once the reply has come, a save for that name starts a saver again.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Asks for a download under the first cache, switches to the second, and starts the
     * downloader with the request's own intent.
     */
    private void downloadForAnotherCache(String first, String second, boolean keyAlsoInSecond)
    {
        service.switchCache(first);
        runAndAwait(AudioCacheLoader.class, "ERROR");
        assertTrue(service.download(url));
        // The downloader's intent is held back so it can be run after the switch.
        Intent downloaderIntent = shadowOf(app).getNextStartedService();
        service.switchCache(second);
        // Switching saves the first cache, then queues the load of the second.
        runAndAwait(AudioCacheSaver.class, "SAVED " + first);
        runNext(AudioCacheLoader.class);
        if (keyAlsoInSecond)
            service.setItemPresent(url, false);
        events.clear();
        // The downloader now runs for a cache that is no longer current.
        Robolectric.buildService(FileDownloader.class, downloaderIntent).create().startCommand(0, 1);
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedThereByTheUpdater() throws Exception
    {
        downloadForAnotherCache("first.dat", "second.dat", false);
        // Waits until the service starts something for the finished download.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // The updater records the download in the first cache's file, which is then read back.
        runAndAwait(AudioCacheUpdater.class, "DOWNLOADED");
        assertTrue(AudioCacheMap.read(app, "first.dat").hasFile(url));
        // The current cache gains no entry, and no foreground download remains.
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheWhoseKeyIsAlsoHereIsHandledHereOnly()
    {
        downloadForAnotherCache("third.dat", "fourth.dat", true);
        await(() -> events.contains("DOWNLOADED"));
        // When the current cache has the key too, the download is recorded there.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // Every service still queued is checked, so none of them may be the updater.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            assertNotEquals("not also handed to the updater", AudioCacheUpdater.class.getName(), next.getComponent().getClassName());
    }
}
