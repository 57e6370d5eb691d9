/*
 * Runs doInBackground on a worker thread, then hands its single result to the callback in
 * onPostExecute on the main thread.
 */
package com.Taldabex.imut.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they were all deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // The delete is on the left of the &&, so every path is tried even after a failure.
            // Results true, false, true give false, and a file that does not exist counts as
            // deleted.
            deleted = (file.delete() || !file.exists()) && deleted;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
