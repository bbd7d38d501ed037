package com.mivorio.dev794332.app960094;

import android.content.Context;
import android.content.Intent;

/**
 * Told when the app as a whole comes to the foreground or goes to the background.
 */
public final class ForegroundTracker {
    private ForegroundTracker() {}

    static void onForeground() {
    }

    /**
     * Asks AudioCacheService to save its cache, but only if it changed since the last save.
     */
    static void onBackground(Context context) {
        Intent intent = new Intent("com.mivorio.dev794332.app960094.AudioCache.action.SAVE_CACHE", null,
                context, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev794332.app960094.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }
}
