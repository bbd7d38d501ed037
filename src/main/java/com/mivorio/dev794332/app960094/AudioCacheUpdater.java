package com.mivorio.dev794332.app960094;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache map other than the current one in that map's file,
 * one request at a time. It is started as a foreground service. The result goes out as a local
 * broadcast carrying all extras of the request, among them the key, path and autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_PREFIX                = "com.mivorio.dev794332.app960094.AudioCacheUpdater.";

    public static final String BROADCAST_SAVED              = ACTION_PREFIX + "broadcast.SAVED";
    public static final String BROADCAST_CANCELLED          = ACTION_PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME   = "com.mivorio.dev794332.app960094.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY                    = "com.mivorio.dev794332.app960094.extra.KEY";
    public static final String EXTRA_PATH                   = "com.mivorio.dev794332.app960094.extra.PATH";

    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            // The map is taken from the registry if it is still there, and read from its file
            // otherwise. A map whose file does not exist yet starts empty.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Written anew below.
                }
            }
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                // The downloaded file lies in the cache directory, so its name is the entry's
                // file name.
                cacheMap.setFilename(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                cacheMap.save(this, filename);
                result = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        AudioCacheSaver.sendResult(this, result, intent);
    }
}
