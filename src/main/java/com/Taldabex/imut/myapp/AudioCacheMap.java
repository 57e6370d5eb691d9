/*
 * Keeps one cache file's items in an access-ordered LinkedHashMap keyed by url: every get or put
 * makes that url the most recent. A put that pushes the size past the capacity evicts the least
 * recent item and deletes its file in the cache directory. The setters create an item on first use
 * through track. write and read move the whole map through DataOutputStream and DataInputStream in
 * matching field order, and merge copies in items that another map holds. The status listener
 * hears every setStatus, and the eviction listener hears every eviction.
 */
package com.Taldabex.imut.myapp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The url to CacheItem map of one cache file. Past its capacity the least recently used item is
 * dropped and its file deleted. All members are synchronized, since the cache file services read
 * and write maps on their own threads.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String url, String path, boolean path_deleted);
    }

    /**
     * With capacity 0, any put leaves size 1 > 0 and evicts the new item at once, so this map
     * always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EvictionListener evictionListener;
    public CacheStatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The true argument orders entries by access rather than insertion; 16 and 0.75f are only
        // the initial table size and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key. With capacity 2: put a, put b, get a, put c
                // gives size 3, so b, the least recently used, is evicted.
                if (size() > capacity) {
                    // This runs inside put, so evict and the eviction listener run while the
                    // calling synchronized method holds this map's lock.
                    evict(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void evict(CacheItem item) {
        String path = pathOf(item);
        boolean path_deleted = true;
        // An empty key means no file was ever named, so nothing is deleted and path_deleted stays
        // true.
        if (path.length() > 0) {
            File file = new File(path);
            // A file that is already gone counts as deleted too.
            path_deleted = file.delete() || !file.exists();
        }
        if (evictionListener != null) {
            evictionListener.onEvicted(item.url, path, path_deleted);
        }
    }

    /**
     * The folder the files go to: "audio_cache" under java.io.tmpdir, which Android sets to the
     * app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    private String pathOf(CacheItem item) {
        return item.key.length() > 0 ? new File(getDirectory(), item.key).getPath() : "";
    }

    /**
     * A file name made from the url, the same for the same url and different for another one.
     */
    public String createKey(String url) {
        // nameUUIDFromBytes hashes the UTF-8 bytes into a name-based UUID, so the key is a
        // 36-character string however long the url is.
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    // The item of the url, tracked first if the map does not hold it yet
    private CacheItem track(String url) {
        // get also marks the url as most recently used.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean contains(String url) {
        // containsKey leaves the access order alone, unlike isCached, getItem, getPath and getKey,
        // which all use get and so count as a use.
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A miss returns a fresh CacheItem.empty(); a hit returns the live item itself, so changes
        // made to it show in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? pathOf(item) : "";
    }

    public synchronized String getKey(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.key : "";
    }

    public synchronized void setKey(String url, String key) {
        track(url).key = key;
    }

    public synchronized void setSize(String url, int size) {
        track(url).size = size;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        track(url).downloaded = downloaded;
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            track(url).status = status;
        }
        // The field is read once, so another thread clearing it between the check and the call
        // cannot cause a null call. The listener runs after the lock is released.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * The two setters lock separately, so another thread may see the new size before the new
     * status.
     */
    public void update(String url, int size, CacheItem.Status status) {
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * Takes over the items of the other map that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            // The other map's values are copied under its lock, which is released before this
            // map's lock is taken, so the two locks are never held together. The items are shared
            // rather than copied: both maps then hold the same CacheItem objects.
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.url)) {
                    // Each put can push this map past its capacity and evict an item, deleting its
                    // file.
                    items.put(item.url, item);
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, so that read keeps their order.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
            // 65535 encoded bytes.
            out.writeUTF(item.url);
            out.writeUTF(item.key);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The count prefix drives the loop, so a count of 0 or less reads no items. A stream that
        // ends early throws EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.key = in.readUTF();
            item.size = in.readInt();
            try {
                // An unknown status name becomes an IOException, so callers handle a single
                // failure type.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            // Every put goes through the capacity check, so a file with more items than the
            // capacity keeps the most recent ones; the older ones are evicted and their files
            // deleted.
            items.put(item.url, item);
        }
    }
}
