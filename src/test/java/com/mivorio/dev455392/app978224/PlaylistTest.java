/*
 * Tests the playlist helpers without any service: the expander that turns parallel track arrays
 * into a playlist, and the loader that saves and reads playlist files. The expander is checked on
 * track-type detection, on values taken from file metadata or from defaults, and on returning null
 * when cancelled. The loader is checked on stopping at a cancel set before the header is read and
 * at one set after it.
 */
package com.mivorio.dev455392.app978224;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expanderTellsRemoteFilesFromLiveStreamsAndFillsDefaults()
    {
        String remote = "https://example.org/a.mp3", live = "https://example.org/live", typed = "https://example.org/b.mp3";
        // The key is built from the URL with empty headers, and metadata is registered only for
        // the first remote file, not for the live one.
        DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "61000");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Title from the file");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist from the file");
        String[] files = {"silence.wav", remote, live, typed};
        // Entries 1 and 2 give an empty and a blank type, so the expander has to tell them apart
        // itself, and only entry 1 has decoder metadata.
        String[] types = {"asset", "", " ", "remote"};

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Playlist");
        expander.defaultArtist = "Various";
        // The title array is shorter than the file array and the description array is empty, so
        // the expander must cope with missing entries; the empty title at index 1 is filled from
        // the file's metadata.
        Playlist playlist = expander.expand(files, new String[] {"Silence", "", "Live"}, new String[0], types).build();

        assertEquals("id", playlist.id);
        AudioItem.TrackType[] expected = {AudioItem.TrackType.ASSET, AudioItem.TrackType.REMOTE,
                AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.REMOTE};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], playlist.getItem(i).type);
        assertEquals("Title from the file", playlist.getItem(1).title);
        assertEquals("Artist from the file", playlist.getItem(1).artist);
        assertEquals("Live", playlist.getItem(2).title);
        // The last track has no artist metadata and gets the expander's default artist.
        assertEquals("Various", playlist.getItem(3).artist);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Playlist");
        // Cancelling before expand() makes build() return null rather than a partial playlist.
        cancelled.cancel();
        assertNull(cancelled.expand(files, files, files, types).build());
    }

    @Test
    public void cancelledLoaderReadsNoHeaderOrNoTracks() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.addTracks(app, R.array.Audio537092_track_files, R.array.Audio537092_track_titles,
                R.array.Audio537092_track_descriptions, R.array.Audio537092_track_types);
        // A real file is written first, so that the loads below could succeed if they were not
        // cancelled.
        new Playlist.PlaylistLoader(builder.build()).save(app, "pl.json");

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // With the state already CANCELLED, load() stops before the header, so timestamp keeps its
        // zero initial value.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(app, "pl.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.timestamp);

        // A cancel that comes in after the header was read stops the reading of the tracks
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "pl.json");
        assertTrue(loader.timestamp > 0);
        // The header has been read (timestamp is set), but cancelling now makes buildPlaylist
        // return null instead of reading tracks.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertNull(loader.buildPlaylist(app));
    }
}
