package com.mivorio.dev455392.app978224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 098: the jobs it shares with screen 092, and its own; its playlist comes through its manager. */
public class Audio537098Test extends ScreenJobsTest<Audio537098> {
    public Audio537098Test() {
        super(Audio537098.class, "Audio537098/playlist_4", "Remote track",
                "Listening to Remote track https://example.org/audio/remote-track.mp3");
    }

    @Override
    protected String lastFailedPage() {
        return screen.lastBadHtml;
    }

    @Test
    public void playlistIsListedThroughItsManager() throws Exception {
        screen = host.launch();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", text(host.row(screen, 1), R.id.track_row_title));
        assertEquals(PlaylistStatus.SAVED, Audio537098_PlaylistManager.getStatus(screen));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertListDropsItsAdapterOffTheWindow();
    }

    @Test
    public void refreshExpandsThroughTheManagerWithProgress() throws Exception {
        screen = host.launch();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio537098_PlaylistManager.getStatus(screen));
    }

    @Test
    public void unreadableTrackShowsItsOwnTextAndMissingAssetFails() throws Exception {
        String unreadable = serve("/", null) + "/unreadable.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        launchOn(new String[] {unreadable, "missing.wav"}, new String[] {"Unreadable", "Missing"},
                new String[] {"remote", "asset"});

        View info = trackInfo(0);
        assertEquals("Unreadable", text(info, R.id.title_text));
        assertEquals("Unreadable", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        trackInfo(1);
        assertEquals(screen.getString(R.string.error_loading_track_info), ShadowToast.getTextOfLatestToast());
    }
}
