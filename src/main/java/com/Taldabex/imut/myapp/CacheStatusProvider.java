/*
 * Every query except getCacheDirectory names its item by url; getCacheDirectory names the folder
 * for all item files.
 */
package com.Taldabex.imut.myapp;

/**
 * The read-only queries of an audio cache, as AudioCacheService answers them.
 */
public interface CacheStatusProvider {
    boolean isTracked(String url);

    boolean isCached(String url);

    CacheItem getItem(String url);

    String getItemPath(String url);

    String getItemKey(String url);

    String getCacheDirectory();
}
