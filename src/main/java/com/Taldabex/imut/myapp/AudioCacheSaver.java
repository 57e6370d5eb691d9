/*
 * Writes a registered map while running in the foreground. onHandleIntent shows the notification,
 * looks up the map registered for FILENAME, writes it with save, removes the notification and then
 * broadcasts the result. save and startForeground are static so that AudioCacheUpdater reuses them
 * for its own write.
 */
package com.Taldabex.imut.myapp;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * folder, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
        startForeground(this);

        // ERROR stays when no map is registered under the name or when the write throws.
        String result = "ERROR";
        AudioCacheMap cache_map = AudioCacheService.getCache(filename);
        if (cache_map != null) {
            try {
                save(this, filename, cache_map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true also removes the notification; this runs on every path, before the broadcast.
        stopForeground(true);

        Intent broadcast = new Intent("com.Taldabex.imut.myapp.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String filename, AudioCacheMap cache_map) throws IOException {
        // MODE_PRIVATE replaces any existing content of the file, and try-with-resources closes
        // the stream even when write throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache_map.write(out);
        }
    }

    /**
     * A service started with startForegroundService shows this notification while it works.
     */
    static void startForeground(Service service) {
        // Called at the top of onHandleIntent, before any file work, and undone with
        // stopForeground(true) on every path.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }
}
