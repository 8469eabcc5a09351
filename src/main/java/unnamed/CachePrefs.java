package unnamed;

import android.os.Environment;

/**
 * The audio cache settings. The cache lives on external storage, so it is available, and caching
 * and the download of queued items are on, while that storage is mounted.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Keep downloaded files: a ready entry stays ready while this holds and its file exists. */
    public static boolean isCacheEnabled() {
        return isAvailable();
    }

    /** Download the items queued for the cache. */
    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }
}
