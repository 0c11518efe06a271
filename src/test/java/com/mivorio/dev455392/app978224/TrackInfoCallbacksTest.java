/*
 * Calls each screen's track-info callbacks directly, as their producers would, and checks what the
 * screen then shows. Two local HTTP servers stand in for live streams: one serves a statistics
 * page and the other answers 404 to everything. Screens 096 and 084 are set up plainly, while 092
 * and 098 go through ScreenHost so they start as launched. Each case first shows the progress
 * dialog (id 3) and then expects it gone, with either the track-info dialog (id 2) up or a failure
 * toast.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The track-info callbacks of each screen, called as their producers call them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoCallbacksTest {
    /**
     * The assertions read 12 and 9 from this body as total and unique listeners, 128 as the
     * bitrate and the last field as the current song.
     */
    private static final String STATS = "<html><body>12,1,40,100,9,128,Morning Show</body></html>";
    private HttpServer server;
    private HttpServer junkServer;
    private String stream;
    private String deadStream;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the stream URLs are
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // The length is given in characters, which equals the byte count only because the body
            // is all ASCII.
            ex.sendResponseHeaders(200, STATS.length());
            try (OutputStream out = ex.getResponseBody()) { out.write(STATS.getBytes()); }
        });
        server.start();
        // The stream path /live is not served itself; only /7.html on the same host and port
        // answers with statistics.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // A stream whose server answers with something that is not a statistics page
        junkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junkServer.createContext("/", ex -> {
            // A length of 0 makes the JDK server send a chunked body of any size, here an empty
            // one, before the exchange is closed.
            ex.sendResponseHeaders(404, 0);
            ex.close();
        });
        junkServer.start();
        deadStream = "http://127.0.0.1:" + junkServer.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        // stop(0) closes the servers at once, without waiting for exchanges in progress.
        server.stop(0);
        junkServer.stop(0);
    }

    private static AudioItem item(String location) {
        // A live-stream item, so the listeners fetch stream statistics rather than file metadata.
        return new AudioItem(location, AudioItem.TrackType.LIVE_STREAM, "Radio One", "All day radio");
    }

    /** Shows the progress dialog as a screen does while it fetches. */
    private static void progress(Activity activity) {
        activity.showDialog(3);
    }

    /** The progress dialog is gone and the track-info dialog is up. */
    private static void assertInfoShown(Activity activity) {
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
    }

    /** Runs a stream-info task with the listener until its result is delivered. */
    private static void runStreamInfo(StreamInfoTask.DataListener listener, String location) throws Exception {
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(location);
        long end = System.currentTimeMillis() + 10000;
        // The task runs in the background while its result is delivered on the main looper, so the
        // loop idles it every 20 ms until the task is FINISHED, giving up after 10 s.
        while (task.getStatus() != android.os.AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle delivers anything the task posted just before finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        TextView textView = view.findViewById(id);
        // A hidden field reads as "", so the assertions below treat hidden and empty the same.
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "";
    }

    @Test
    public void screen096StreamInfoShowsStatisticsAndKeepsFailedLocation() throws Exception {
        Audio537096 activity = Robolectric.setupActivity(Audio537096.class);
        progress(activity);
        runStreamInfo(new Audio537096StreamInfoListener(activity, item(stream)), stream);
        assertInfoShown(activity);
        // On success the title is the item's title, a blank line, then the song from the
        // statistics page.
        assertEquals("Radio One\n\nMorning Show", text(activity.trackInfoView, R.id.title_text));
        assertTrue(text(activity.trackInfoView, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        // A successful fetch leaves no failed location recorded.
        assertNull(activity.lastFailedLocation);

        runStreamInfo(new Audio537096StreamInfoListener(activity, item(deadStream)), deadStream);
        // The 404 reply counts as a failure: its location is kept, the title is plain, and the
        // statistics field is hidden or empty.
        assertEquals(deadStream, activity.lastFailedLocation);
        assertEquals("Radio One", text(activity.trackInfoView, R.id.title_text));
        assertEquals("", text(activity.trackInfoView, R.id.shoutcast_text));
    }

    @Test
    public void screen096TrackInfoFallbackAndFailure() {
        Audio537096 activity = Robolectric.setupActivity(Audio537096.class);
        AudioItem item = new AudioItem("song.mp3", AudioItem.TrackType.ASSET, "Song", "A song");
        TrackInfo info = new TrackInfo();
        info.artist = "The Band";
        info.album = "First";
        info.year = "1999";
        progress(activity);
        // The artist, album and year come from the metadata, while the description still comes
        // from the item.
        new Audio537096TrackInfoReadyListener(activity, item).onTrackInfo(info);
        assertInfoShown(activity);
        assertTrue(activity.showingTrackInfo);
        assertEquals("The Band", text(activity.trackInfoView, R.id.artist_text));
        assertEquals("First", text(activity.trackInfoView, R.id.album_text));
        assertEquals("1999", text(activity.trackInfoView, R.id.year_text));
        assertEquals("A song", text(activity.trackInfoView, R.id.description_text));

        // With null info the metadata fields are cleared or hidden rather than kept from the
        // previous call.
        new Audio537096TrackInfoReadyListener(activity, item).onTrackInfo(null);
        assertEquals("", text(activity.trackInfoView, R.id.artist_text));

        progress(activity);
        // The fallback shows only what the item itself holds: its title and description, with no
        // year.
        new Audio537096ShowTrackInfoRunnable(activity, item).run();
        assertEquals("Song", text(activity.trackInfoView, R.id.title_text));
        assertEquals("", text(activity.trackInfoView, R.id.year_text));
        assertEquals("A song", text(activity.trackInfoView, R.id.description_text));

        progress(activity);
        // Failure dismisses the progress dialog and shows a toast instead of the info dialog.
        new Audio537096TrackInfoFailureRunnable(activity).run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screen084StreamInfoShowsStatisticsAndKeepsFailedMessage() throws Exception {
        Audio537084 activity = Robolectric.setupActivity(Audio537084.class);
        progress(activity);
        runStreamInfo(new Audio537084StreamInfoListener(activity, item(stream)), stream);
        assertInfoShown(activity);
        // Screen 084 shows all the info as lines of one text view, so the assertions match on
        // parts of that text.
        String shown = activity.trackInfoView.getText().toString();
        assertTrue(shown, shown.startsWith("Radio One\n\nMorning Show"));
        assertTrue(shown, shown.contains("Bitrate: 128 kbit/s"));
        assertTrue(shown, shown.contains("Location: " + stream));

        runStreamInfo(new Audio537084StreamInfoListener(activity, item(deadStream)), deadStream);
        assertEquals(deadStream, activity.lastFailedLocation);
    }

    @Test
    public void screen084TrackInfoFallbackAndFailure() {
        Audio537084 activity = Robolectric.setupActivity(Audio537084.class);
        AudioItem item = new AudioItem("https://example.org/a.mp3", AudioItem.TrackType.REMOTE, "Song", "A song");
        TrackInfo info = new TrackInfo();
        info.artist = "The Band";
        info.genre = "Jazz";
        progress(activity);
        new Audio537084TrackInfoReadyListener(activity, item).onTrackInfo(info);
        assertInfoShown(activity);
        assertTrue(activity.trackInfoRequested);
        // Only the fields that are set show up, each on its own line, and the location comes last.
        assertEquals("Song\nArtist: The Band\nGenre: Jazz\nLocation: https://example.org/a.mp3",
                activity.trackInfoView.getText().toString());

        // The fallback replaces the earlier text entirely: just the title and the location.
        new Audio537084ShowTrackInfoRunnable(activity, item).run();
        assertEquals("Song\nLocation: https://example.org/a.mp3", activity.trackInfoView.getText().toString());

        progress(activity);
        new Audio537084TrackInfoFailureRunnable(activity).run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screen092TrackInfoFallbackAndFailure() throws Exception {
        ScreenHost<Audio537092> host = new ScreenHost<>(Audio537092.class);
        // Launching through the host gives the screen its full start, including its bound audio
        // service and track list.
        Audio537092 activity = host.launch();
        AudioItem item = new AudioItem("silence.wav", AudioItem.TrackType.ASSET, "Song", "A song");
        TrackInfo info = new TrackInfo();
        info.artist = "The Band";
        info.year = "1999";
        progress(activity);
        new Audio537092TrackInfoReadyListener(activity, item).onTrackInfo(info);
        assertInfoShown(activity);
        // The dialog's fields are looked up under its scroll view.
        View dialog = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("The Band", text(dialog, R.id.artist_text));
        // The album was never set, so its field is expected to be hidden or empty.
        assertEquals("", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));

        progress(activity);
        new Audio537092ShowTrackInfoRunnable(activity, item).run();
        assertInfoShown(activity);
        dialog = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));
        assertEquals("A song", text(dialog, R.id.description_text));

        progress(activity);
        new Audio537092TrackInfoFailureRunnable(activity).run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Closing the host destroys the screen, so its receivers do not stay registered after the
        // test.
        host.close();
    }

    @Test
    public void screen098TrackInfoFallbackAndFailure() throws Exception {
        ScreenHost<Audio537098> host = new ScreenHost<>(Audio537098.class);
        Audio537098 activity = host.launch();
        AudioItem item = new AudioItem("silence.wav", AudioItem.TrackType.ASSET, "Song", "A song");
        TrackInfo info = new TrackInfo();
        info.album = "First";
        progress(activity);
        // Screen 098's callbacks are the classes without a screen prefix.
        new TrackInfoReadyListener(activity, item).onTrackInfo(info);
        assertInfoShown(activity);
        View dialog = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("First", text(dialog, R.id.album_text));
        assertEquals("A song", text(dialog, R.id.description_text));

        progress(activity);
        new ShowTrackInfoRunnable(activity, item).run();
        assertInfoShown(activity);
        dialog = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("Song", text(dialog, R.id.title_text));
        // The fallback has no album, so the field set by the previous call is expected to be empty
        // again.
        assertEquals("", text(dialog, R.id.album_text));

        progress(activity);
        new TrackInfoFailureRunnable(activity).run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        host.close();
    }
}
