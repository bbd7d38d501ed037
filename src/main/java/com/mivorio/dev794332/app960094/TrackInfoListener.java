package com.mivorio.dev794332.app960094;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread. The info is null
 * when the file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
