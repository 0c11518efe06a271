package com.mivorio.dev455392.app978224;

/**
 * Receives the outcome of a track-info lookup; the info is null when the track has none.
 */
interface TrackInfoListener
{
    /**
     * Check for null before reading fields, since a track without info gives null rather than an
     * empty TrackInfo.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
