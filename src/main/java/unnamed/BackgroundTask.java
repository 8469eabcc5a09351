package unnamed;

import android.os.AsyncTask;

/**
 * An info lookup that runs off the main thread and hands its ItemInfo to a Listener on the main
 * thread. A failed lookup hands over ItemInfo.empty(); a cancelled one hands over nothing.
 */
public abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, ItemInfo> {

    public interface Listener {
        void onInfoLoaded(ItemInfo info);
    }

    final Listener listener;

    protected BackgroundTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(ItemInfo info) {
        listener.onInfoLoaded(info);
    }
}
