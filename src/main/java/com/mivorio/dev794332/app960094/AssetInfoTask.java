package com.mivorio.dev794332.app960094;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track with MediaMetadataRetriever. It is executed with the asset's
 * file descriptor, which it closes when done. The outcome goes to whichever listener the task was
 * made with, on the main thread.
 */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    /**
     * onLoaded gets LoadResult.empty() once the file has been read (a file has no stream status;
     * its tags go to a TrackInfoListener only), onError gets LoadResult.empty() when the file could
     * not be read, and onCancelled is called when the task is cancelled.
     */
    interface AssetInfoLoadListener {
        void onLoaded(LoadResult result);

        void onError(LoadResult result);

        void onCancelled();
    }

    private final Listeners listeners;

    AssetInfoTask(StreamListener listener) {
        listeners = new Listeners(listener, null, null);
    }

    AssetInfoTask(AssetInfoLoadListener listener) {
        listeners = new Listeners(null, listener, null);
    }

    AssetInfoTask(TrackInfoListener listener) {
        listeners = new Listeners(null, null, listener);
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } finally {
            retriever.release();
            descriptor.close();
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

    /**
     * The listener of a tag-reading task (this one or StreamInfoTask), of whichever kind the
     * screen gave, and what each kind is told.
     */
    static final class Listeners {
        private final StreamListener streamListener;
        private final AssetInfoLoadListener loadListener;
        private final TrackInfoListener trackInfoListener;

        Listeners(StreamListener streamListener, AssetInfoLoadListener loadListener,
                  TrackInfoListener trackInfoListener) {
            this.streamListener = streamListener;
            this.loadListener = loadListener;
            this.trackInfoListener = trackInfoListener;
        }

        void loaded(TrackInfo info) {
            if (streamListener != null) {
                streamListener.onInfoLoaded(LoadResult.empty());
            } else if (loadListener != null) {
                loadListener.onLoaded(LoadResult.empty());
            } else if (trackInfoListener != null) {
                trackInfoListener.onTrackInfoLoaded(info);
            }
        }

        void failed() {
            if (streamListener != null) {
                streamListener.onInfoNotLoaded();
            } else if (loadListener != null) {
                loadListener.onError(LoadResult.empty());
            } else if (trackInfoListener != null) {
                trackInfoListener.onTrackInfoLoaded(null);
            }
        }

        void cancelled() {
            if (loadListener != null) {
                loadListener.onCancelled();
            }
        }
    }
}
