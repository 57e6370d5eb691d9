/*
 * Makes one HTTP GET per request on IntentService's worker thread. It sets an optional Accept
 * header, refuses status codes from 400 up and any listed MIME type, then streams the body to the
 * file in 64 KiB chunks. Every outcome is a local broadcast built by broadcast, each carrying the
 * request's extras plus any progress or error extras. Any IOException deletes the target file.
 */
package com.Taldabex.imut.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on its own thread and broadcasts DOWNLOADING, PROGRESS and
 * DOWNLOADED, or ERROR with ERROR_MESSAGE. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.Taldabex.imut.myapp.extra.TO_PATH"));
        String accept_header = intent.getStringExtra("com.Taldabex.imut.myapp.extra.ACCEPT_HEADER");
        // Both optional extras may be null; the checks below skip whatever is absent.
        ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra("com.Taldabex.imut.myapp.extra.UNACCEPTABLE_MIME_TYPES");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (accept_header != null) {
                connection.setRequestProperty("Accept", accept_header);
            }
            // getResponseCode sends the request; turning 400 and above into an IOException routes
            // them to the error path.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String content_type = connection.getContentType();
            if (content_type != null && unacceptable_mime_types != null
                    && unacceptable_mime_types.contains(content_type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + content_type);
            }
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total_bytes = connection.getContentLengthLong();

            // Sent only after both checks pass, so a refused download goes straight to ERROR.
            broadcast("DOWNLOADING", intent);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long progress = 0;
                // read returns -1 only at the end of the stream. A 1,000,000-byte body read in
                // full chunks gives 16 PROGRESS broadcasts: 15 of 65,536 bytes and one of 16,960.
                // Shorter reads give more.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // A fresh intent each time keeps the progress extras off the request intent,
                    // which DOWNLOADED and ERROR reuse.
                    Intent progress_intent = new Intent().putExtras(intent)
                            .putExtra("com.Taldabex.imut.myapp.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.Taldabex.imut.myapp.extra.TOTAL_BYTES", total_bytes);
                    broadcast("PROGRESS", progress_intent);
                }
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Nothing of a refused or broken download is left behind
            file.delete();
            // toString gives the class and the message, for example "java.io.IOException: HTTP 404
            // Not Found".
            Intent error_intent = new Intent().putExtras(intent)
                    .putExtra("com.Taldabex.imut.myapp.extra.ERROR_MESSAGE", e.toString());
            broadcast("ERROR", error_intent);
        } finally {
            if (connection != null) {
                // disconnect runs on every path, after the last broadcast.
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent("com.Taldabex.imut.myapp.FileDownloader.broadcast." + name);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
