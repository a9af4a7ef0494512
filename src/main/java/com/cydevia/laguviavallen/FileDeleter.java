/*
 * An AsyncTask that deletes every path it is given and reports one combined result to its callback
 * on the main thread.
 */
package com.cydevia.laguviavallen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all went.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean successful);
    }

    private final DeleteCallback callback;

    FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean successful = true;
        for (String path : paths) {
            // &= doesn't short-circuit, so every path is tried even after a failure. A missing
            // file makes delete return false, so for two paths where the first is missing, the
            // result is false, but the second is still deleted.
            successful &= new File(path).delete();
        }
        return successful;
    }

    @Override
    protected void onPostExecute(final Boolean successful) {
        // Runs on the main thread.
        callback.onDeleteResult(successful);
    }
}
