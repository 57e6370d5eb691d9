/*
 * Marks one url as downloaded and saves the cache file at once, in the foreground through
 * AudioCacheSaver's notification. When a map is registered for the file, that map is changed in
 * place. Otherwise a fresh map loaded from the file is changed and written back without being
 * registered.
 */
package com.Taldabex.imut.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the url KEY downloaded in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself), saves the file, and broadcasts SAVED, or ERROR, with
 * all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Taldabex.imut.myapp.extra.KEY");
        AudioCacheSaver.startForeground(this);

        String result = "SAVED";
        try {
            AudioCacheMap cache_map = AudioCacheService.getCache(filename);
            if (cache_map == null) {
                cache_map = AudioCacheLoader.load(this, filename);
            }
            // setDownloaded tracks the url first, so a url the map lacks gets a new item with only
            // downloaded set.
            cache_map.setDownloaded(key, true);
            AudioCacheSaver.save(this, filename, cache_map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);

        Intent broadcast = new Intent("com.Taldabex.imut.myapp.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get AUDIO_CACHE_FILENAME and
        // KEY back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
