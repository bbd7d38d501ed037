package com.mivorio.dev794332.app960094;

/**
 * Told by an AudioCacheMap whenever the status of one of its entries changes.
 */
public interface CacheStatusCallback {
    /**
     * @param key    The key (track URL) of the entry
     * @param status The entry's new status
     */
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
