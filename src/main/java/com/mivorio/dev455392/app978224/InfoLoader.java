package com.mivorio.dev455392.app978224;

/**
 * A holder of per-track cache information, as the screens see AudioCacheService.
 */
public interface InfoLoader
{
    interface StatusListener
    {
        /**
         * Called with the key of the item whose cache status changed and its new status.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
