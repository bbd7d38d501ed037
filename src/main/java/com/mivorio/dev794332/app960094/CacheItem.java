package com.mivorio.dev794332.app960094;

/**
 * One entry of an AudioCacheMap, kept under the track's URL. fileName is relative to the map's
 * cache directory and is "" until a download has been started for the track.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String fileName = "";
    /**
     * True while the file is kept in the cache.
     */
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;

    /**
     * A new entry with no file, not cached and status NONE. Stands for "no entry".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
