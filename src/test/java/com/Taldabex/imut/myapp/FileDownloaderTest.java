/*
 * Tests the download path of AudioCacheService against a local HTTP server started for each test.
 * The server counts requests and answers any path: names ending in .html get a small HTML page,
 * names ending in missing.mp3 get a 404, and everything else gets the AUDIO bytes as audio/mpeg.
 * The tests check a complete download with its progress notification, autoplay broadcast and
 * status broadcasts; that a repeat request is served from the cache; refusal of empty URLs, HTML
 * and HTTP errors; and that a download is recorded in the cache file that was active when it was
 * queued.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Each byte is the low 8 bits of its index, so a truncated, shifted or reordered copy fails
     * the byte-for-byte comparison.
     */
    private static final byte[] AUDIO = new byte[100000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        AppHost.newApp();
        // Port 0 lets the system choose a free port, which url() then reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 is still sent with a body of the declared length, so the client must refuse on
            // status rather than on an empty body.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        // The nanoTime part makes every URL unique, so items and files from other tests never
        // match.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + name;
    }

    private static Intent download(String url) {
        return new Intent("com.Taldabex.imut.myapp.AudioCache.action.DOWNLOAD")
                .putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", url);
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = url("track.mp3");
        List<Intent> broadcasts = AppHost.record("com.Taldabex.imut.myapp.AudioCache.broadcast.STATUS_CHANGE",
                "com.Taldabex.imut.myapp.AudioCache.broadcast.DOWNLOADED",
                "com.Taldabex.imut.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> progress = new ArrayList<>();
        // Registered after the service's own receiver, so it sees the notification that the service posted
        IntentFilter filter = new IntentFilter("com.Taldabex.imut.myapp.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service is built with a DOWNLOAD intent that asks for autoplay and carries a
        // PendingIntent broadcasting "autoplay" once the file is ready.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                download(url).putExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY", true)
                        .putExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY_INTENT",
                                PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)))
                .create();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // startCommand delivers the intent given to buildService; runStartedServices then runs the
        // queued download.
        AudioCacheService service = controller.startCommand(0, 1).get();
        AppHost.runStartedServices();

        String path = service.getItemPath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        // The last progress notification reports all 100000 bytes, so progress is counted in
        // bytes.
        assertEquals(AUDIO.length, progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Three STATUS_CHANGE broadcasts (QUEUED, DOWNLOADING, DOWNLOADED) come first and the
        // DOWNLOADED broadcast, with the file's path and source URL, comes last.
        assertEquals(4, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.STATUS"));
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra("com.Taldabex.imut.myapp.extra.STATUS"));
        assertEquals("DOWNLOADED", broadcasts.get(2).getStringExtra("com.Taldabex.imut.myapp.extra.STATUS"));
        assertEquals(path, broadcasts.get(3).getStringExtra("com.Taldabex.imut.myapp.extra.TO_PATH"));
        assertEquals(url, broadcasts.get(3).getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI"));

        service.onStartCommand(download(url), 0, 2);
        AppHost.runStartedServices();
        // The second DOWNLOAD for the same URL makes no new HTTP request and answers
        // ALREADY_IN_CACHE instead.
        assertEquals(1, requests.get());
        assertEquals("com.Taldabex.imut.myapp.AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesEmptyUrlHtmlAndHttpErrors() throws Exception {
        List<Intent> errors = AppHost.record("com.Taldabex.imut.myapp.AudioCache.broadcast.ERROR");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        service.onStartCommand(download(""), 0, 1);
        // An empty URL is rejected before any work is queued, so no service start is pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The HTML page fails on its content type and missing.mp3 on its 404; both leave the item
        // in ERROR with no file and not cached.
        for (String url : new String[]{url("page.html"), url("missing.mp3")}) {
            service.onStartCommand(download(url), 0, 2);
            AppHost.runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(service.isCached(url));
        }
        assertEquals(2, errors.size());
        // The ERROR broadcast's FILE extra carries a message naming the cause: the content type
        // for the page, the status code for the 404.
        assertTrue(errors.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("com.Taldabex.imut.myapp.extra.FILE").contains("404"));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsSavedThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = url("other.mp3");
        List<Intent> downloaded = AppHost.record("com.Taldabex.imut.myapp.AudioCache.broadcast.DOWNLOADED");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The download is queued while updater-a.cache is active, and the active file changes to
        // updater-b.cache before the download runs.
        service.setActiveFilename("updater-a.cache", false);
        service.onStartCommand(download(url), 0, 1);
        service.setActiveFilename("updater-b.cache", false);
        AppHost.runStartedServices();

        assertFalse(service.isTracked(url));
        assertEquals(1, downloaded.size());
        assertEquals(url, downloaded.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI"));
        // The result lands in updater-a.cache, the file that was active when the download was
        // queued, while the current map does not track the URL.
        assertTrue(AudioCacheLoader.load(app, "updater-a.cache").isCached(url));
    }
}
