package com.mivorio.dev794332.app960094;

/**
 * Receives the outcome of AssetInfoTask or StreamInfoTask on the main thread. onInfoLoaded gets
 * the tags as a result whose song title lists them, or LoadResult.empty() for a file without
 * tags; onInfoNotLoaded is called when the file could not be read.
 */
interface StreamListener {
    void onInfoLoaded(LoadResult result);

    void onInfoNotLoaded();
}
