package com.mivorio.dev455392.app978224;

/**
 * One entry of an audio cache map: where the track's file is, whether it is usable (present), what
 * is happening to it (status) and the playback progress kept for it.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts as "" rather than null.
     */
    public String fileName = "";
    public boolean present;
    public Status status = Status.NONE;
    public int progress;

    /**
     * A fresh item with no file, for keys a map does not hold.
     */
    public static CacheItem empty()
    {
        // Each call returns a new object, so changing it touches no map.
        return new CacheItem();
    }
}
