package com.mivorio.dev241078.app227891;

/** One entry of the audio cache, kept by AudioCacheMap under the item's uri. */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        READY,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the stored file in the cache directory; null until a download is queued. */
    public String fileName;
    /** Set when a download completed; cleared when caching is off or the file is gone. */
    public boolean cached;

    /** An item that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
