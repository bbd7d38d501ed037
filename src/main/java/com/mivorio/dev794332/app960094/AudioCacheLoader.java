package com.mivorio.dev794332.app960094;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files folder, one request at a time, and publishes the
 * map with AudioCacheService.putCacheMap under the file's name. The result goes out as a local
 * broadcast carrying the extras of the request: the filename and the merge_and_delete flag.
 */
public class AudioCacheLoader extends IntentService {
    public static final String ACTION_PREFIX            = "com.mivorio.dev794332.app960094.AudioCacheLoader.";

    public static final String BROADCAST_LOADED         = ACTION_PREFIX + "broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = ACTION_PREFIX + "broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED      = ACTION_PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR          = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME           = "com.mivorio.dev794332.app960094.extra.FILENAME";

    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        try {
            cacheMap.load(this, filename);
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        AudioCacheSaver.sendResult(this, result, intent);
    }
}
