/*
 * Runs on IntentService's worker thread: load opens the named file in the app's files folder and
 * fills a fresh AudioCacheMap from it. onHandleIntent hands that map to
 * AudioCacheService.registerCache, then sends one local broadcast whose action ends in the result.
 * AudioCacheUpdater also calls load directly when no map is registered for a file.
 */
package com.Taldabex.imut.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files folder into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");

        String result;
        try {
            // registerCache is reached only if load returned normally, so a partly read map is
            // never registered.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);
        // The flag is only passed through to the receivers; this service never acts on it.
        broadcast.putExtra("com.Taldabex.imut.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map gets no eviction listener, so items evicted while a long file is read lose their
        // files without notice.
        AudioCacheMap cache_map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cache_map.read(in);
        }
        return cache_map;
    }
}
