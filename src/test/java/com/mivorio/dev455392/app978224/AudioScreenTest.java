/*
 * Robolectric tests shared by two audio screens, run against whichever Activity a subclass passes
 * in; the subclass also supplies the playlist id, the second track's title and share text, and the
 * failed statistics location. Each test gets a fresh ScreenHost, which is closed after the test.
 * The test opens the screen through the host and drives taps, menus and context menus through it.
 * It then lets the host settle before checking the host's AudioService, the shown texts and the
 * saved preferences. Helpers save a playlist where the screen looks for it, start local HTTP
 * servers that tearDown stops, and reopen the track-info dialog so it is prepared anew.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What screens 098 and 092 do alike, each run through the screen's own code; a subclass
 * names its screen and the values its playlist shows, and holds the tests where the screens differ.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<T extends Activity> {
    /**
     * The Activity the host launches; its simple name also decides the playlist file name.
     */
    private final Class<T> screenClass;
    /** The id and file under which the screen's manager keeps its playlist. */
    protected final String playlistId;
    protected final String playlistFile;
    /** The title of the playlist's second track, and the text that shares it. */
    private final String secondTitle;
    private final String secondShareText;
    protected ScreenHost<T> host;
    protected T screen;
    /**
     * Every server made by serve, so tearDown can stop them all even when a test fails.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts the 404 answers sent by servers that serve gave no page. It is incremented on the
     * server's thread.
     */
    private int failedPageHits;

    protected AudioScreenTest(Class<T> screenClass, String playlistId, String secondTitle, String secondShareText) {
        this.screenClass = screenClass;
        this.playlistId = playlistId;
        // A screen class with simple name Foo keeps its playlist in "Foo_playlist.json".
        this.playlistFile = screenClass.getSimpleName() + "_playlist.json";
        this.secondTitle = secondTitle;
        this.secondShareText = secondShareText;
    }

    /** The stream-statistics page that the screen remembers as failed, so as not to fetch it again. */
    protected abstract String lastFailedLocation();

    @Before
    public void setUp() {
        // A new host per test, so no screen, service or dialog carries over from one test to the
        // next.
        host = new ScreenHost<>(screenClass);
    }

    @After
    public void tearDown() {
        host.close();
        // A stop delay of 0 closes each server at once, without waiting for open exchanges.
        for (HttpServer server : servers) server.stop(0);
    }

    protected String text(View parent, int id) {
        View view = parent.findViewById(id);
        // A view that is not VISIBLE reads as "", so a hidden view and an empty text compare the
        // same. A missing id or a view that is not a TextView throws.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : "";
    }

    protected String text(int id) {
        // Looks the id up from the window's decor view, which also covers views outside the
        // content layout.
        return text(screen.getWindow().getDecorView(), id);
    }

    private String track() {
        // Reads the title from the host's service rather than the screen, so it checks what is
        // really playing. It throws if nothing is current.
        return host.audioService.getCurrentItem().title;
    }

    private SharedPreferences audioPrefs() {
        // Both screens' shuffle and repeat modes are read from this one preferences file,
        // whichever screen class runs.
        return screen.getSharedPreferences("com.mivorio.dev455392.app978224.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The screen's list is a DetachingRecyclerView: taken out of the window, it drops its adapter. */
    protected void assertListDropsItsAdapterOffTheWindow() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void tappedTrackPlaysAndControlsFollow() throws Exception {
        screen = host.launch();
        // Row 1 is the playlist's second track, so its title must show and only that row is marked
        // activated.
        host.row(screen, 1).performClick();
        host.settle();
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals(secondTitle, text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.row(screen, 1).isActivated());
        assertFalse(host.row(screen, 0).isActivated());
    }

    @Test
    public void pauseBlinksAndPlayNextPreviousSeekStop() throws Exception {
        screen = host.launch();
        host.row(screen, 0).performClick();
        host.settle();
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Right after the pause the current time is hidden. One blink interval later it shows
        // again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(secondTitle, track());
        assertEquals(secondTitle, text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        // Going back from the second track lands on the first, whose title is "Silence".
        assertEquals("Silence", track());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly, as a user drag would (fromUser true), asking for 60000 ms.
        // The service must then be at 60 s and the screen must show "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60, host.audioService.getCurrentPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));

        host.menu(screen, R.id.stop);
        // Stopping resets the time to 0:00, shows the no-track text and brings back the play
        // button.
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Launched to auto-play a track, then rotated while it plays: the track goes on where it was. */
    @Test
    public void autoPlayedTrackGoesOnWhenTheScreenRotates() throws Exception {
        // launch(1) opens the screen asking it to auto-play row 1, the second track.
        screen = host.launch(1);
        assertEquals(secondTitle, track());
        host.audioService.seekTo(60000);
        // The service is seeked to 60 s before rotating. It must still be playing at 60 s on the
        // new screen.
        screen = host.rotate();
        host.settle();
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals(60, host.audioService.getCurrentPosition() / 1000);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        screen = host.launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // One tap on the shuffle indicator stores "SHUFFLE" under PLAYLIST_MODE and shows a toast.
        assertEquals("SHUFFLE", audioPrefs().getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", audioPrefs().getString("REPEAT_MODE", null));
        // The menu items then override both buttons: sequential order and repeat of all tracks.
        host.menu(screen, R.id.shuffle_mode_off);
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", audioPrefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        screen.finish();
        screen = host.launch();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The menu is prepared by hand on the relaunched screen, so its checked items must come
        // from the kept modes alone.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromMenuAndTrackMenu() throws Exception {
        screen = host.launch();
        host.menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The toolbar's share sends a plain text beginning "Listening to ". Sharing from row 1's
        // context menu sends the subclass's text instead.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

        host.contextMenu(screen, 1, R.string.audio_context_menu_share);
        assertEquals(secondShareText, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Saves a playlist under the screen's id and file, as its manager would, then opens the screen on it. */
    protected void launchOn(String[] files, String[] titles, String[] types) throws Exception {
        // The same titles array fills both title arguments of expand, and the second argument of
        // the expander is null.
        Playlist playlist = new Playlist.PlaylistExpander(playlistId, null)
                .expand(files, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, playlistFile);
        screen = host.launch();
    }

    /** A 127.0.0.1 server answering on path with the page, or with 404 (counted) when page is null. */
    protected String serve(String path, String page) throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL carries it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context answers its path and every path below it, so "/" answers any request.
        server.createContext(path, ex -> {
            byte[] body = (page != null) ? page.getBytes() : new byte[0];
            failedPageHits += (page != null) ? 0 : 1;
            // With no page the length -1 sends a 404 with no body, and the empty write adds
            // nothing.
            ex.sendResponseHeaders((page != null) ? 200 : 404, (page != null) ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Opens the track-info dialog of the row and returns its window's view. */
    protected View trackInfo(int index) throws Exception {
        // Android prepares a managed dialog each time it is shown, Robolectric only when it makes
        // it: the info dialog is dropped so that it is made and prepared again.
        screen.removeDialog(2);
        host.contextMenu(screen, index, R.string.audio_context_menu_track_info);
        // The latest dialog is the info dialog just shown by the context-menu action.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void liveStreamInfoFromItsStatisticsPageAndFailedPageNotFetchedAgain() throws Exception {
        // The statistics page is served at /7.html on the stream's host and port, while the
        // track's own URL ends in /stream.
        String live = serve("/7.html", "<html><body>5,1,10,100,4,128,Song A</body></html>") + "/stream";
        // The dead server answers every path with a 404 and counts each hit.
        String dead = serve("/", null) + "/stream";
        launchOn(new String[] {live, dead}, new String[] {"Live", "Dead"}, new String[] {"live", "live"});

        View info = trackInfo(0);
        // From "5,1,10,100,4,128,Song A" the expected info shows 5 listeners with 4 unique, a peak
        // of 10, a maximum of 100, 128 kbit/s, and "Song A" under the track title.
        assertEquals("Live\n\nSong A", text(info, R.id.title_text));
        assertEquals("On air\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));

        info = trackInfo(1);
        assertEquals("Dead", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        // Opening the dead track's info fetches its page once. The second opening must not fetch
        // again, so the count stays 1 and the remembered location is the dead stream's URL.
        assertEquals(1, failedPageHits);
        info = trackInfo(1);
        assertEquals("Dead", text(info, R.id.title_text));
        assertEquals(1, failedPageHits);
        assertEquals(dead, lastFailedLocation());
    }

    @Test
    public void bundledTrackInfoFromItsMetadata() throws Exception {
        // Keys the data source of an asset file descriptor by its start offset, so the metadata
        // added for silence.wav matches what the screen hands the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("silence.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Half a second");
        afd.close();
        screen = host.launch();
        View info = trackInfo(0);
        // The metadata title follows the playlist title after a blank line. The description comes
        // from the playlist.
        assertEquals("Silence\n\nHalf a second", text(info, R.id.title_text));
        assertEquals("Half a second of silence bundled with the app", text(info, R.id.description_text));
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionSteps() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the screen must first send the user to the system
        // settings page.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen = host.launch();
        host.contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back, as if the user had switched it on there.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Next the screen asks for external storage; the grant is delivered by calling
        // onRequestPermissionsResult directly.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();

        // The new notification sound must be a media row under the notifications directory,
        // flagged as a notification, whose content is a full copy of the file.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = host.app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
             InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals(1, row.getInt(1));
            assertEquals(4044, copy.readAllBytes().length);
        }
    }
}
