package com.evderel.ayahkukirimkan.doa.music.remix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. The result is false also when the file did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The callback may be null when the result is not needed.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
