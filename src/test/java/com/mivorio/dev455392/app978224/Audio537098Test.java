/*
 * Runs the shared AudioScreenTest checks against screen 098, whose playlist comes through its
 * manager, so the status is SAVED right after launch. Its own tests cover the refresh item's
 * progress view, shuffle lasting across a reload from file, refresh during playback keeping the
 * current row, fetching a bundled track's info across a rotation, and track-info fallbacks when a
 * remote track cannot be read or an asset is missing.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 098: what it does alike with screen 092, and its own parts; its playlist comes through its manager. */
public class Audio537098Test extends AudioScreenTest<Audio537098> {
    public Audio537098Test() {
        super(Audio537098.class, "Audio537098/playlist_4", "Remote track",
                "Listening to Remote track https://example.org/audio/remote-track.mp3");
    }

    @Override
    protected String lastFailedLocation() {
        // Hands the shared tests this screen's own lastFailedLocation field.
        return screen.lastFailedLocation;
    }

    @Test
    public void playlistIsListedThroughItsManager() throws Exception {
        screen = host.launch();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", text(host.row(screen, 1), R.id.track_row_title));
        // The manager has run by launch time, unlike on screen 092.
        assertEquals(PlaylistStatus.SAVED, Audio537098_PlaylistManager.getStatus(screen));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Shared base check, run here as on screen 092.
        assertListDropsItsAdapterOffTheWindow();
    }

    @Test
    public void refreshExpandsThroughTheManagerWithProgress() throws Exception {
        screen = host.launch();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Goes through the menu as a tap would, so the item's action view is used while the
        // refresh runs.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The action view stays expanded while the refresh is pending and collapses once settle
        // lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio537098_PlaylistManager.getStatus(screen));
    }

    /** Shuffle on, the screen left and opened again: the playlist loaded from its file plays shuffled. */
    @Test
    public void shuffleCarriesOntoTheReloadedPlaylist() throws Exception {
        // Ten copies of the same silent asset, so the play order can be told only from the current
        // index.
        String[] files = new String[10], titles = new String[10], types = new String[10];
        for (int i = 0; i < files.length; i++) {
            files[i] = "silence.wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        launchOn(files, titles, types);
        // Shuffle is turned on before the screen is closed; the relaunch loads the playlist again
        // from its file.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.finish();
        screen = host.launch();
        // Playing starts at row 0, then Next is pressed nine times and each new index is recorded.
        host.row(screen, 0).performClick();
        host.settle();
        StringBuilder played = new StringBuilder();
        for (int i = 1; i < files.length; i++) {
            screen.findViewById(R.id.next).performClick();
            host.settle();
            played.append(host.audioService.getPlaylist().getCurrentIndex());
        }
        // Unshuffled, the nine presses from index 0 would give the indexes 1 to 9 in order.
        assertNotEquals("123456789", played.toString());
    }

    /** Refresh while a track plays: the expanded list keeps it current, and Next goes on from it. */
    @Test
    public void refreshDuringPlaybackKeepsTheCurrentTrack() throws Exception {
        screen = host.launch();
        host.row(screen, 1).performClick();
        host.settle();
        // Refresh is requested while row 1 plays.
        host.menu(screen, R.id.refresh);
        // The expanded list still marks row 1 as the current row.
        assertTrue(host.row(screen, 1).isActivated());
        screen.findViewById(R.id.next).performClick();
        host.settle();
        // Next goes on from the kept track and reaches the item titled Live stream.
        assertEquals("Live stream", host.audioService.getCurrentItem().title);
    }

    /** Rotated while a bundled track's info is fetched, before the playlist is loaded again. */
    @Test
    public void bundledTrackInfoFetchedAcrossARotation() throws Exception {
        screen = host.launch();
        // An executor that drops every task, so the info fetch started from the context menu does
        // no work before the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // Tasks run at once again, so work started after the rotation completes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = host.rotate();
        // Android shows the saved progress dialog again at once; Robolectric keeps no managed
        // dialogs in the saved state, so it is shown here as Android would.
        screen.showDialog(3);
        host.settle();
        // The dialog shown at the end must still be the info for the bundled track, titled
        // Silence.
        assertEquals("Silence", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void unreadableTrackShowsItsOwnTextAndMissingAssetFails() throws Exception {
        // A URL on the test server whose tags the retriever shadow is set to fail on.
        String unreadable = serve("/", null) + "/unreadable.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        launchOn(new String[] {unreadable, "missing.wav"}, new String[] {"Unreadable", "Missing"},
                new String[] {"remote", "asset"});

        View info = trackInfo(0);
        assertEquals("Unreadable", text(info, R.id.title_text));
        // With the tags unreadable, both the title and the description fall back to the row title.
        assertEquals("Unreadable", text(info, R.id.description_text));
        // Closed first, so the next check sees only what the missing asset causes.
        ShadowDialog.getLatestDialog().dismiss();

        trackInfo(1);
        // A missing asset opens no dialog; it ends in a toast with the error text.
        assertEquals(screen.getString(R.string.error_loading_track_info), ShadowToast.getTextOfLatestToast());
    }
}
