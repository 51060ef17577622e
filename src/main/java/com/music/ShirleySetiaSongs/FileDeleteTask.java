/*
 * Deletes one file on an AsyncTask worker thread and hands whether File.delete succeeded to a
 * callback on the main thread.
 */
package com.music.ShirleySetiaSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false means the file was absent or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        callback.onDeleted(succeeded);
    }
}
