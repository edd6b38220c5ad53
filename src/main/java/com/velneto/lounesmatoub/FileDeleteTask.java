/*
 * Deletes the first path passed to execute on AsyncTask's background thread, then hands the result
 * of File.delete to the listener in onPostExecute, which runs on the main thread.
 */
package com.velneto.lounesmatoub;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; the result is false when the file is absent or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onComplete(deleted);
    }

    public interface FileDeleteListener {
        void onComplete(boolean deleted);
    }
}
