/*
 * A plain mutable record with no lock of its own; AudioCacheMap's synchronized setters order its
 * field writes.
 */
package com.Taldabex.imut.myapp;

/**
 * One audio item of an AudioCacheMap: its url, the key that names its file in the cache
 * directory, its size, status and whether its file is downloaded.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String url;
    /**
     * An empty key means no file: the map then gives an empty path and deletes nothing on
     * eviction.
     */
    public String key = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * Stands for an item that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
