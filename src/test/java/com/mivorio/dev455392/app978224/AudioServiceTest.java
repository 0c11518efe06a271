/*
 * Tests AudioService by starting and binding it the way the screens do, with three remote tracks.
 * The shadow media player reports each track as 1000 ms long and prepared 100 ms after start. A
 * local broadcast receiver turns each broadcast into a short event string, so tests can check what
 * the service announced. Tests call onStartCommand directly and advance the main looper by chosen
 * times, so track ends, preparation and errors happen at known moments.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService started and bound as the screens do, with the host's (shadow) media player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String PREFIX = "com.mivorio.dev455392.app978224.";
    /**
     * These URLs are never fetched; the shadow player answers them from the media info added in
     * setUp.
     */
    private static final String[] FILES = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};
    private static final String[] TITLES = {"A", "B", "C"};
    /**
     * Event strings such as "STATE_CHANGED Playing" or "ERROR Unable to play Bad", in broadcast
     * order.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        for (String file : FILES)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(1000, 100));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                String value = null;
                // The first non-null of the state, now-playing text and error message extras
                // becomes the value. Only if all are absent is the seek position used, as an int
                // turned into text.
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
                    if (value == null)
                        value = intent.getStringExtra(PREFIX + "extra." + extra);
                if (value == null && intent.hasExtra(PREFIX + "extra.SEEK_POSITION"))
                    value = "" + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
                // For example, action "...broadcast.NOW_PLAYING_TEXT_CHANGED" carrying text "A" is
                // recorded as "NOW_PLAYING_TEXT_CHANGED A".
                events.add(action.substring(action.lastIndexOf('.') + 1) + (value != null ? " " + value : ""));
            }
        }, filter);
        playlist = build(FILES, TITLES, "remote", "remote", "remote");
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // The service is only created, not started; the test then calls onStartCommand itself for
        // each action.
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder holds a reference to the service; the tests work on the instance it returns.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    private static Playlist build(String[] files, String[] titles, String... types)
    {
        // The playlist gets id "p" and name "Songs", with an empty array for the second set of
        // titles.
        return new Playlist.PlaylistExpander("p", "Songs").expand(files, titles, new String[0], types).build();
    }

    // The screen's playTrackAt: hand the playlist over, then PLAY with the index
    private void playTrackAt(int index)
    {
        service.setPlaylist(playlist);
        // Resets the pending action and stop-after-current flag before PLAY, as the screen does,
        // so one test's earlier call cannot leak into the next play.
        service.pendingTrackAction = 0;
        service.setStopAfterCurrent(false);
        send(service.getPlayAction(), index);
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0)
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        // Flags 0 and start id 1 for each command. idle(0) then runs any posted work without
        // moving the clock.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String playing()
    {
        // Returns the title while playing and the state name otherwise, so one assert covers both.
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode()
    {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playTrackAt(2);
        // C needs 100 ms to prepare and plays for 1000 ms, so at 1100 ms it has ended. With repeat
        // off the service stops and the index stays on C.
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playTrackAt(2);
        // With all tracks repeated, C ends at 1100 ms and the list wraps to A, which is prepared
        // 100 ms later.
        idle(1200);
        assertEquals("A", playing());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // A, playing since the 1200 ms mark, ends 1000 ms later. With one-track repeat it
        // restarts, preparing again; 100 ms more and it plays.
        idle(1000);
        assertEquals(AudioService.State.Preparing, service.getState());
        idle(100);
        assertEquals("A", playing());
        // A is announced twice in all, across the wrap and the repeat.
        assertEquals(2, events.stream().filter("NOW_PLAYING_TEXT_CHANGED A"::equals).count());
    }

    @Test
    public void endOfTrackFollowsTheShuffledOrder()
    {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles again until the track after A is C, so the random order is pinned to A, C, B.
        do
        {
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        while (playlist.getCurrentIndex() != 2);
        playTrackAt(0);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            // Each pass waits 100 ms for preparation, samples what plays, then 1000 ms for the
            // track to end.
            idle(100);
            played.add(playing());
            idle(1000);
        }
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("A", "C", "B"), played);
    }

    @Test
    public void stopsAfterTheCurrentTrackWhenAsked()
    {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playTrackAt(0);
        // Set after play starts, so only the end of A is affected. The service stops there and
        // never announces B, even with all tracks repeated.
        service.setStopAfterCurrent(true);
        idle(1200);
        assertTrue(service.isStopped());
        assertFalse(events.contains("NOW_PLAYING_TEXT_CHANGED B"));
    }

    @Test
    public void unplayableTrackBroadcastsError()
    {
        // The shadow player throws for this URL, so preparing the first track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/bad.mp3"), new IOException("bad"));
        // The second track is an asset under folder Audio537098 with no media info, so it cannot
        // play either.
        playlist = build(new String[] {"http://127.0.0.1/bad.mp3", "missing.mp3"}, new String[] {"Bad", "Gone"}, "live", "asset");
        playlist.folder = "Audio537098";
        playTrackAt(0);
        assertTrue(service.isStopped());
        assertEquals("ERROR Unable to play Bad", events.get(events.size() - 1));
        playTrackAt(1);
        assertEquals("ERROR Unable to play Gone", events.get(events.size() - 1));
    }

    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistFirst() throws Exception
    {
        // Saved under the file name the load intent below points to.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio537098_playlist.json");
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "p");
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio537098_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "C");
        // The service gets the track index, title and a pending intent that loads the playlist,
        // but no playlist.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio537098_PlaylistManager.createLoadIntent(app, "Audio537098_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The title shows at once from the intent's extra, while the playlist is still unset.
        assertEquals("C", service.getNowPlayingText());
        assertNull(service.getPlaylist());
        // The service fires the load pending intent; Robolectric records it as a started service
        // that the test runs by hand.
        Intent load = shadowOf(app).getNextStartedService();
        Audio537098_PlaylistManager manager = Robolectric.buildService(Audio537098_PlaylistManager.class, load).create().get();
        manager.onHandleIntent(load);
        // After the manager loads the playlist and 100 ms of preparation, track C plays from
        // playlist "p".
        idle(100);
        assertEquals("C", playing());
        assertEquals("p", service.getPlaylist().id);
    }
}
