package unnamed;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and tells whether it is gone. */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    private final Callback callback;

    public FileCheckTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }

    public interface Callback {
        void onResult(boolean success);
    }
}
