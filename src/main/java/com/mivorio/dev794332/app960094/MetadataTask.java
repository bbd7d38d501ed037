package com.mivorio.dev794332.app960094;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's metadata for the track-info dialog (HtmlLoadTask,
 * AssetInfoTask, StreamInfoTask). The source given to execute is loaded in the background; then,
 * on the main thread, onLoaded gets the result or onFailed the error that ended the load. The
 * screens cancel a running task with cancel(true): neither is called then, only onCancelled.
 */
abstract class MetadataTask<Source, Result> extends AsyncTask<Source, Void, Result> {
    // The error that ended load, or null
    private Exception error;

    /**
     * Runs in the background. Any exception counts as a failed load.
     */
    protected abstract Result load(Source source) throws Exception;

    protected abstract void onLoaded(Result result);

    protected abstract void onFailed(Exception error);

    @Override
    protected final Result doInBackground(Source... sources) {
        try {
            return load(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (error != null) {
            onFailed(error);
        } else {
            onLoaded(result);
        }
    }
}
