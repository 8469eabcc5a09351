package com.mivorio.dev241078.app227891;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CacheBindingHolder;
import unnamed.CancellableTask;

/**
 * The index of the audio cache: one CacheItem per item uri, at most maxSize of them. When a new
 * item would pass that size the oldest one is dropped and its file deleted. The index is saved to
 * and loaded from a file in the app's files.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    /** Told when a dropped item's file was deleted (true) or could not be deleted (false). */
    public interface Listener {
        void onResult(String key, String path, boolean deleted);
    }

    public volatile Listener mapListener;
    public volatile CacheBindingHolder.Listener cacheListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, Listener listener) {
        this.maxSize = maxSize;
        this.mapListener = listener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The item kept under the key, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.state != status;
            item.state = status;
        }
        CacheBindingHolder.Listener listener = cacheListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).cached = flag;
    }

    /** The full path of the item's stored file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized String getStoredName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setStoredName(String key, String name) {
        itemFor(key).fileName = name;
    }

    /** A file name for the uri: the hash of the whole uri, then the last part of its path. */
    public String generatePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        return Integer.toHexString(key.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    /** The cache directory, the app's own folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev241078.app227891/files/audio_cache").getPath();
    }

    /** Takes in the other map's items, except where this map holds a cached item of that key. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.cached) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the index to the named file of the app's files; a cancelled save leaves the file as it was. */
    public void save(Context context, String fileName, CancellableTask task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = entries();
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp.getName(), 0)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
            }
        }
        if (task.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    /**
     * Reads an index written by save, with no listeners; null when the task was cancelled. A missing
     * file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName, CancellableTask task) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            for (int i = in.readInt(); i > 0; i--) {
                if (task.isCancelled()) {
                    return null;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                String storedName = in.readUTF();
                item.fileName = storedName.length() > 0 ? storedName : null;
                item.cached = in.readBoolean();
                item.size = in.readInt();
                map.put(key, item);
            }
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem copy = new CacheItem();
            CacheItem item = entry.getValue();
            copy.state = item.state;
            copy.fileName = item.fileName;
            copy.cached = item.cached;
            copy.size = item.size;
            list.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), copy));
        }
        return list;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            String path = getFilePath(eldest.getKey());
            it.remove();
            File file = new File(path);
            Listener listener = mapListener;
            if (path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (listener != null) {
                    listener.onResult(eldest.getKey(), path, deleted);
                }
            }
        }
    }
}
