package com.mivorio.dev455392.app978224;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play order and the repeat and shuffle
 * modes. Built from the track arrays by {@link Builder}, or by {@link PlaylistExpander} (which also
 * reads each remote track's own metadata), and kept in the app's files folder by
 * {@link PlaylistLoader}.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum LoadMode {AUTOMATIC}

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id;
    public String title;
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;
    public String defaultArtist;
    public String defaultArtwork;
    public String defaultAlbum;
    public String defaultGenre;

    private final List<AudioItem> items = new ArrayList<>();
    // Play order while shuffled: order[position] is an index into items
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex turns any invalid index into -1.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // A play order is drawn for every playlist, so that it plays shuffled whenever SHUFFLE is set
    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // The order is sized to the new tracks before shuffle fills it, since shuffle writes
        // exactly order.length entries.
        order = new int[items.size()];
        // Callers that set the current track afterwards get a fully random order; that track is
        // not moved first.
        shuffle();
    }

    /**
     * A playlist is expandable when one of its entries is a URL whose track type is left empty:
     * only expanding can tell whether it is a remote file or a live stream, by reading the track
     * itself, which is why the expanded playlist is saved.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isOpenUrl(files, types, i))
                return true;
        }
        return false;
    }

    private static boolean isOpenUrl(String[] files, String[] trackTypes, int i) {
        // An entry past the end of the types array counts as untyped.
        return AudioItem.isUrl(files[i]) && AudioItem.TrackType.fromKey(i < trackTypes.length ? trackTypes[i] : null) == null;
    }

    // An entry without a known type is taken as REMOTE when its file is a URL, else as ASSET
    private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int i) {
        String location = files[i];
        AudioItem.TrackType type = AudioItem.TrackType.fromKey(i < trackTypes.length ? trackTypes[i] : null);
        if (type == null)
            type = AudioItem.isUrl(location) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
        return new AudioItem(location, type,
                i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        return isValidIndex(index) ? items.get(index).location : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // For example, 5 in a three-track playlist gives -1, not a clamped index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Guards the -1 case, so "no current track" never matches an index.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).location, location))
                return i;
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist object: another copy, even of the same tracks, may not hold this one's current track. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the drawn orders, so two playlists built from the same tracks usually differ
        // here.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /** Draws a new play order; the current track, if any, comes first so that playing goes on from it. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf removes the current track by value; remove(int) would drop whatever
            // sits at that position instead.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // order is as long as items, which setItems guarantees.
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    // Position of an item in the play order; -1 when the index is not valid
    private int positionOf(int index) {
        if (!isValidIndex(index))
            return -1;
        // In SEQUENTIAL mode, play order is item order.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index)
                return position;
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie in 0..size()-1.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK;
     * past the last track the list starts over, except when a track completed with repeat OFF:
     * then false is returned and the current index stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // ONE_TRACK repeats only when a track completes; a manual advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no current track, positionOf gives -1, so playing starts at position 0 of the play
        // order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // With three tracks and the third one playing, a completion with repeat OFF returns
            // false. A manual advance goes back to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // With no current track this is -2, which wraps to the last track in play order.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = items.size() - 1;
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist straight from the track arrays. The storage key is the playlist's id.
     */
    public static class Builder {
        public String storageKey;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
            // The class of the context, so a playlist built from a screen records that screen's
            // class.
            ownerClassName = context.getClass().getName();
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++)
                tracks.add(makeItem(files, titles, descriptions, trackTypes, i));
            return this;
        }

        public Playlist build() {
            // A built playlist has no title; its id is the storage key.
            Playlist playlist = new Playlist(storageKey, null);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // setItems copies the list, so later addTracks calls do not change a playlist that is
            // already built.
            playlist.setItems(tracks);
            return playlist;
        }
    }

    /**
     * Expands the track arrays into a playlist. Each URL entry whose type is left empty is read to
     * tell a remote file (it has a duration) from a live stream; every remote file's title (when
     * the array gives none), artist, album and year are read from the track itself, and the
     * defaults fill in what is still missing. cancel() stops a running expand between tracks.
     */
    public static class PlaylistExpander {
        enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        private final String id;
        private final String title;
        public String defaultArtist;
        public String defaultArtwork;
        public String defaultAlbum;
        public String defaultGenre;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the expand loop.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {return state == ExpanderState.PENDING;}
        public boolean isRunning() {return state == ExpanderState.RUNNING;}
        public boolean isCancelled() {return state == ExpanderState.CANCELLED;}

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs at most once; a second call, or a call after cancel(), changes nothing.
            if (state != ExpanderState.PENDING)
                return this;
            state = ExpanderState.RUNNING;
            // The cancel is checked between tracks; the track being read finishes first.
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                AudioItem item = makeItem(files, titles, descriptions, trackTypes, i);
                if (item.type == AudioItem.TrackType.REMOTE && AudioItem.isUrl(item.location))
                    readMetadata(item, isOpenUrl(files, trackTypes, i));
                // Defaults fill only what both the arrays and the track's metadata left empty.
                if (TextUtils.isEmpty(item.artist))
                    item.artist = defaultArtist;
                if (TextUtils.isEmpty(item.album))
                    item.album = defaultAlbum;
                tracks.add(item);
            }
            // A cancel during the loop stays CANCELLED, so build() returns null.
            if (state == ExpanderState.RUNNING)
                state = ExpanderState.DONE;
            return this;
        }

        // A track whose metadata cannot be read keeps what the arrays give
        private static void readMetadata(AudioItem item, boolean resolveType) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.location, new HashMap<String, String>());
                // Only untyped URL entries are tested. A source with no duration becomes a live
                // stream and its tags are not read.
                if (resolveType && retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
                    item.type = AudioItem.TrackType.LIVE_STREAM;
                    return;
                }
                // A title given in the arrays wins over the track's own.
                if (TextUtils.isEmpty(item.title))
                    item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // The track's tags replace anything set earlier; a missing tag gives null, which
                // the defaults then fill.
                item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /** The expanded playlist, or null when the expand was cancelled or has not run. */
        public Playlist build() {
            if (state != ExpanderState.DONE)
                return null;
            Playlist playlist = new Playlist(id, title);
            playlist.defaultArtist = defaultArtist;
            playlist.defaultArtwork = defaultArtwork;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultGenre = defaultGenre;
            // The expander's list is copied into the playlist.
            playlist.setItems(tracks);
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a file in the app's files folder: a header line
     * (save time and the playlist's own fields) followed by one line per track, each a JSON
     * object. load() reads only the header, so the save time can be checked before the tracks are
     * read by buildPlaylist(). Setting state to CANCELLED stops a running load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so that a cancel set from another thread is seen by load and buildPlaylist.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the loaded file, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {return state == LoaderState.PENDING;}
        public boolean isRunning() {return state == LoaderState.RUNNING;}
        public boolean isCancelled() {return state == LoaderState.CANCELLED;}
        public boolean hasFailed() {return state == LoaderState.FAILED;}

        // A cancel that came in meanwhile is kept
        private void setState(LoaderState newState) {
            // Once CANCELLED the state never changes again, so a late DONE or FAILED cannot hide
            // the cancel.
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        /** Reads the header of filename; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            setState(LoaderState.RUNNING);
            this.filename = filename;
            try (BufferedReader reader = open(context, filename)) {
                // The first line must be the header; an empty file throws IOException.
                JSONObject header = new JSONObject(readLine(reader));
                timestamp = header.getLong("timestamp");
                // DONE here means only that the header was read.
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist header in " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Reads the playlist whose header load() has read; null when cancelled. */
        public Playlist buildPlaylist(Context context) throws IOException {
            // Reopens the file from the start, which needs the filename stored by load().
            try (BufferedReader reader = open(context, filename)) {
                JSONObject header = new JSONObject(readLine(reader));
                // Null fields are not written on save (putting a null removes the key), so a
                // missing key reads back as null.
                Playlist loaded = new Playlist(header.optString("id", null), header.optString("title", null));
                loaded.folder = header.optString("folder", null);
                loaded.ownerClassName = header.optString("ownerClassName", null);
                // A missing mode throws JSONException and an unknown name throws
                // IllegalArgumentException. Both become the IOException below.
                loaded.loadMode = LoadMode.valueOf(header.getString("loadMode"));
                loaded.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(header.getString("shuffleMode"));
                loaded.defaultArtist = header.optString("defaultArtist", null);
                loaded.defaultArtwork = header.optString("defaultArtwork", null);
                loaded.defaultAlbum = header.optString("defaultAlbum", null);
                loaded.defaultGenre = header.optString("defaultGenre", null);
                List<AudioItem> tracks = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel returns null and leaves the state CANCELLED.
                    if (isCancelled())
                        return null;
                    JSONObject track = new JSONObject(line);
                    AudioItem item = new AudioItem(track.getString("location"),
                            AudioItem.TrackType.valueOf(track.getString("type")),
                            track.optString("title", null), track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                loaded.setItems(tracks);
                // Set after setItems, so the order is drawn without it. An index beyond the loaded
                // tracks becomes -1. The saved order is not stored, so a fresh one is drawn.
                loaded.setCurrentIndex(header.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** Writes the playlist given to the constructor to filename, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONObject header = new JSONObject();
                // The save time that load() reads back as timestamp.
                header.put("timestamp", System.currentTimeMillis());
                header.put("id", playlist.id);
                header.put("title", playlist.title);
                header.put("folder", playlist.folder);
                header.put("ownerClassName", playlist.ownerClassName);
                header.put("loadMode", playlist.loadMode.name());
                header.put("repeatMode", playlist.repeatMode.name());
                header.put("shuffleMode", playlist.shuffleMode.name());
                header.put("currentIndex", playlist.currentIndex);
                header.put("defaultArtist", playlist.defaultArtist);
                header.put("defaultArtwork", playlist.defaultArtwork);
                header.put("defaultAlbum", playlist.defaultAlbum);
                header.put("defaultGenre", playlist.defaultGenre);
                // Each JSONObject prints on one line with any newlines escaped, so one line is one
                // record.
                writer.write(header.toString() + "\n");
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("location", item.location);
                    track.put("type", item.type.name());
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    writer.write(track.toString() + "\n");
                }
                // DONE only after every track is written.
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        private static BufferedReader open(Context context, String filename) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        }

        private static String readLine(BufferedReader reader) throws IOException {
            String line = reader.readLine();
            // A file with no first line has no header to read.
            if (line == null)
                throw new IOException("Empty playlist file");
            return line;
        }
    }
}
