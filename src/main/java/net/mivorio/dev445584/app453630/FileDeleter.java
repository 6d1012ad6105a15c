package net.mivorio.dev445584.app453630;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback, on the main thread,
 * whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... files) {
        boolean deleted = true;
        for (String file : files)
            deleted &= new File(file).delete() || !new File(file).exists();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
