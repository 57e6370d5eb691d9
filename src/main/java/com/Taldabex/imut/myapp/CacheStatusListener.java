/*
 * Called by AudioCacheMap.setStatus after each status change, outside the map's lock.
 */
package com.Taldabex.imut.myapp;

public interface CacheStatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
