package com.mivorio.dev794332.app960094;

/**
 * Receives the outcome of AssetInfoTask or StreamInfoTask on the main thread. onInfoLoaded gets
 * LoadResult.empty() once the file has been read, as a file has no stream status to show;
 * onInfoNotLoaded is called when the file could not be read.
 */
interface StreamListener {
    void onInfoLoaded(LoadResult result);

    void onInfoNotLoaded();
}
