package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) off the main thread and reports whether it
 * is gone on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {

        if (callback != null) callback.onDeleteResult(success);
    }
}
