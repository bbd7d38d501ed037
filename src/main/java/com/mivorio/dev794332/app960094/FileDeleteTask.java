package com.mivorio.dev794332.app960094;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        /**
         * @param deleted True if every file was deleted
         */
        void onDeleteFinished(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            // A file that is not there counts as a failure.
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
