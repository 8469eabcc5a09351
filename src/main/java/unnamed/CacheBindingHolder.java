package unnamed;

import android.app.PendingIntent;

import com.mivorio.dev241078.app227891.CacheItem;

/** What the audio cache service offers to the screens bound to it. */
public interface CacheBindingHolder {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fileName);

    String getCacheDirectory();

    String getStoredName(String fileName);

    String getFilePath(String fileName);

    boolean isCached(String fromUri);

    boolean containsItem(String key);

    CacheItem getItem(String key);

    /** Told of every status change of a cached item. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
