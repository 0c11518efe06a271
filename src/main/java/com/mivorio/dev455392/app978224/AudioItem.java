package com.mivorio.dev455392.app978224;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from, what kind of track it is and what is shown for it.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, written in the track-types string arrays as "asset" (a file bundled
     * under the app's assets, relative to the playlist folder), "remote" (a file at an http(s) URL)
     * or "live" (an endless stream at an http(s) URL). A URL entry whose type is left empty is
     * resolved by the playlist expander.
     */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live");

        public final String key;

        TrackType(String key) {this.key = key;}

        public boolean isLiveStream() {return this == LIVE_STREAM;}

        /** The type written as key; null for an empty or unknown key. */
        public static TrackType fromKey(String key) {
            for (TrackType type : values()) {
                // Null and surrounding spaces count as empty, which matches no key; case is
                // ignored, so " Asset " finds ASSET.
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim()))
                    return type;
            }
            return null;
        }
    }

    public String location;
    public TrackType type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String location, TrackType type, String title, String description) {
        this.location = location;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** An item that stands for no track: it matches none of a playlist's items. */
    public static AudioItem none() {
        // With a null location, matches() is false whichever side this item is on.
        return new AudioItem(null, TrackType.REMOTE, "", "");
    }

    static boolean isUrl(String location) {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files and live streams can be fetched into the audio cache; bundled assets cannot. */
    public boolean isDownloadable() {
        // An ASSET never counts, even with a URL location; a REMOTE or LIVE item without an
        // http(s) location doesn't count either.
        return type != TrackType.ASSET && isUrl(location);
    }

    /** A URL means something to whoever the track is shared with; an asset path does not. */
    public boolean hasShareableLocation() {
        return isUrl(location);
    }

    /** The same track: same location, type and title. */
    public boolean matches(AudioItem other) {
        // A null location never matches, not even another null location.
        return other != null && location != null && location.equals(other.location)
                && type == other.type && TextUtils.equals(title, other.title);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // False when a is null; a null b is also false.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location);
        // The type is written by constant name, so it must not be null here, and createFromParcel
        // reads it back with valueOf.
        dest.writeString(type.name());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow writeToParcel's order:
            // location, type, title, description, then the three fields below.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
