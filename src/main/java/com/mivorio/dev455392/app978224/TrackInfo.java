package com.mivorio.dev455392.app978224;

/**
 * A track's tags, as a track-info lookup hands them to a {@link TrackInfoListener}.
 */
final class TrackInfo
{
    /**
     * Fields stay null until the lookup assigns them; year is kept as text.
     */
    String artist;
    String album;
    String genre;
    String year;
}
