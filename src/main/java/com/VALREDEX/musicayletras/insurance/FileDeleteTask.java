/*
 * Deletes a path off the main thread and hands File.delete's result to the listener in
 * onPostExecute, on the main thread.
 */
package com.VALREDEX.musicayletras.insurance;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its Listener on the main thread whether the
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onComplete(boolean bResult);
    }

    private final Listener listener;

    FileDeleteTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only paths[0] is used; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        this.listener.onComplete(result);
    }
}
