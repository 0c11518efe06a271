/*
 * Runs the shared AudioScreenTest checks against screen 092 and adds its own. The screen builds
 * its playlist itself, so after launch the playlist manager has not run and no refresh item is
 * shown, yet the refresh action still expands the list through the manager and swaps the new
 * playlist into the service and the list adapter. An unreadable remote track's info falls back to
 * the text stored with the track.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screen 092: what it does alike with screen 098, and its own parts; its playlist is built directly. */
public class Audio537092Test extends AudioScreenTest<Audio537092> {
    public Audio537092Test() {
        // The shared tests take this playlist id, the title found in row 1 and a text made of that
        // title and its URL.
        super(Audio537092.class, "Audio537092/playlist_2", "Another remote track",
                "Listening to Another remote track https://example.org/audio/another-track.mp3");
    }

    @Override
    protected String lastFailedLocation() {
        // Hands the shared tests this screen's own lastFailedLocation field.
        return screen.lastFailedLocation;
    }

    @Test
    public void playlistIsListedAsBuiltWithoutItsManager() throws Exception {
        screen = host.launch();
        // The built list has three rows; row 1 holds the remote track named in the constructor.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Another remote track", text(host.row(screen, 1), R.id.track_row_title));
        assertEquals("Evening Sounds", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Nothing plays yet, so the title shows the no-track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Nothing to expand: no manager run, no refresh item
        assertEquals(PlaylistStatus.UNKNOWN, Audio537092_PlaylistManager.getStatus(screen));
        // The toolbar menu has no refresh item, which is why the next test calls the handler
        // directly.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // The service already holds the built playlist under this id, without the manager.
        assertEquals("Audio537092/playlist_2", host.audioService.getPlaylist().id);
        assertListDropsItsAdapterOffTheWindow();
    }

    /** Screen 092 shows no refresh item (see the first test); its refresh action still re-expands. */
    @Test
    public void refreshActionExpandsThroughTheManager() throws Exception {
        screen = host.launch();
        Playlist built = host.audioService.getPlaylist();
        // A fake menu item drives the handler directly because the toolbar offers no refresh item
        // to tap.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Lets the manager's work and its replies finish before the status is read.
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio537092_PlaylistManager.getStatus(screen));
        Playlist expanded = Audio537092_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio537092/playlist_2", expanded.id);
        // The expanded list is a new object with the same id and size; the service and the adapter
        // must both hold it, not the built one.
        assertNotSame(built, expanded);
        assertSame(expanded, host.audioService.getPlaylist());
        assertSame(expanded.getItem(1), ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(1));
    }

    /** Screen 092 opens on its built playlist: its manager loads the saved one (as a download and play does). */
    @Override
    protected void launchOn(String[] files, String[] titles, String[] types) throws Exception {
        super.launchOn(files, titles, types);
        // Starts the manager's load for the playlist file that the base launch wrote, so the
        // screen shows the saved list as it would after a download and play.
        host.app.startService(Audio537092_PlaylistManager.createLoadIntent(host.app, playlistFile));
        host.settle();
        // The first row must then show the first title that was given.
        assertEquals(titles[0], text(host.row(screen, 0), R.id.track_row_title));
    }

    @Test
    public void unreadableTrackShowsItsOwnText() throws Exception {
        // The retriever shadow throws for this URL, so reading the track's tags fails and the info
        // dialog must fall back to the track's own text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://example.org/audio/another-track.mp3"),
                new IllegalArgumentException());
        screen = host.launch();
        View info = trackInfo(1);
        assertEquals("Another remote track", text(info, R.id.title_text));
        assertEquals("An audio file on a web server", text(info, R.id.description_text));
        // No statistics are shown for a track that is not a live stream.
        assertEquals("", text(info, R.id.shoutcast_text));
    }
}
