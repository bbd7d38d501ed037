package com.mivorio.dev794332.app960094;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (non-live) file track with MediaMetadataRetriever. It is executed
 * with the file's URL, and tells its listener what AssetInfoTask tells it for an asset.
 */
class StreamInfoTask extends MetadataTask<String, TrackInfo> {
    private final AssetInfoTask.Listeners listeners;

    StreamInfoTask(StreamListener listener) {
        listeners = new AssetInfoTask.Listeners(listener, null, null);
    }

    StreamInfoTask(AssetInfoTask.AssetInfoLoadListener listener) {
        listeners = new AssetInfoTask.Listeners(null, listener, null);
    }

    StreamInfoTask(TrackInfoListener listener) {
        listeners = new AssetInfoTask.Listeners(null, null, listener);
    }

    @Override
    protected TrackInfo load(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads from a network URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    protected void onLoaded(TrackInfo info) {
        listeners.loaded(info);
    }

    @Override
    protected void onFailed(Exception error) {
        listeners.failed();
    }

    @Override
    protected void onCancelled() {
        listeners.cancelled();
    }
}
