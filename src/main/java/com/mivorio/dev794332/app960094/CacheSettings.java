package com.mivorio.dev794332.app960094;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Options of the download cache. There is no settings screen for them, so the switches have
 * fixed values.
 */
public final class CacheSettings {
    /**
     * The folder, inside the app's external files folder or else its files folder, that holds
     * the downloaded tracks.
     */
    private static final String CACHE_FOLDER = "audio_cache";

    private CacheSettings() {
    }

    /**
     * True when there is storage for the cache. The app's own files folder is always there.
     */
    public static boolean isCacheAvailable() {
        return true;
    }

    /**
     * Whether the screens check that cached files still exist. When false every cached entry is
     * treated as gone.
     */
    public static boolean isFileCheckEnabled() {
        return true;
    }

    /**
     * Whether the screens queue again the entries left QUEUED, for example by an earlier run.
     */
    public static boolean isStaleRemovalEnabled() {
        return true;
    }

    /**
     * Returns the cache directory. External storage is used while it is mounted.
     */
    static File getCacheDirectory() {
        Context context = MivorioApplication.getContext();
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalFilesDir(null);
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, CACHE_FOLDER);
    }
}
