package com.mivorio.dev794332.app960094;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by the track's URL. Each entry holds the name of its file
 * in the cache directory, whether the file is kept, a status and a progress. The map keeps at most
 * size entries: adding one more drops the entry used longest ago and deletes its file, which
 * mapListener is told of. Every status change is told to statusCallback.
 *
 * The map is used from the main thread, from the screens' sync tasks and from the loader, saver
 * and updater services, so all access is synchronized.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        /**
         * Fires when an attempt to delete a file has completed
         *
         * @param key     The key that identifies the deleted item
         * @param path    The path that the file was deleted from
         * @param deleted True if the file was deleted successfully
         */
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no map". It is only compared by identity and never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * First int of a saved map file.
     */
    private static final int FILE_VERSION = 1;

    public CacheStatusCallback statusCallback;
    public CacheMapListener mapListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, CacheMapListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
        // Access order, so the eldest entry is the one used longest ago.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.size) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Returns the entry for a key, adding an empty one if there is none.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void deleteFile(final String key, CacheItem item) {
        if (item.fileName.length() > 0) {
            final String path = new File(getDirectory(), item.fileName).getPath();
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean deleted) {
                        CacheMapListener listener = mapListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void changeStatus(String key, CacheItem item, CacheItem.CacheItemStatus status) {
        if (item.status != status) {
            item.status = status;
            CacheStatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    }

    /**
     * The directory that holds the cached files.
     */
    public String getDirectory() {
        return CacheSettings.getCacheDirectory().getPath();
    }

    /**
     * Makes a file name for a URL: the name the URL suggests, prefixed with the URL's hash so
     * that equal names from different URLs do not clash.
     */
    public String createFilename(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized void setFilename(String key, String fileName) {
        obtainItem(key).fileName = fileName;
    }

    /**
     * Returns the full path of the file of the entry with the given key. A string that is no key
     * is taken as a file name in the cache directory. Returns "" for an entry without a file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String fileName = item != null ? item.fileName : key;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The path of the entry's file with ".tmp" added, or "" for an entry without a file.
     */
    public String getTempPath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setDownloaded(String key, boolean cached) {
        obtainItem(key).cached = cached;
    }

    /**
     * Returns NONE when there is no entry.
     */
    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        changeStatus(key, obtainItem(key), status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        CacheItem item = obtainItem(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    /**
     * Takes in the entries of another map, whose entries are the newer ones. An entry there that
     * has a file name brings its file, cached flag, status and progress. One without a file name
     * only was played or shown, so it brings its status (unless NONE) and progress and keeps
     * the file and cached flag of this map.
     */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> newer = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                newer.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                CacheItem newItem = entry.getValue();
                if (item == null || newItem.fileName.length() > 0) {
                    items.put(entry.getKey(), newItem);
                } else {
                    if (newItem.status != CacheItem.CacheItemStatus.NONE) {
                        item.status = newItem.status;
                    }
                    item.progress = newItem.progress;
                }
            }
        }
    }

    /**
     * Writes the map to a file in the app's files folder. Reads and writes of map files are done
     * one at a time.
     */
    void save(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.fileName);
                        out.writeBoolean(item.cached);
                        out.writeUTF(item.status.name());
                        out.writeInt(item.progress);
                    }
                }
            } finally {
                out.close();
            }
        }
    }

    /**
     * Adds the entries of a map file in the app's files folder, eldest first.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file format: " + filename);
                }
                int count = in.readInt();
                synchronized (this) {
                    for (int i = 0; i < count; i++) {
                        String key = in.readUTF();
                        CacheItem item = CacheItem.empty();
                        item.fileName = in.readUTF();
                        item.cached = in.readBoolean();
                        item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                        item.progress = in.readInt();
                        items.put(key, item);
                    }
                }
            } finally {
                in.close();
            }
        }
    }
}
