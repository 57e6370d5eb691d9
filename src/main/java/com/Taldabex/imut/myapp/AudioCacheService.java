/*
 * Runs an Android service that owns the in-memory AudioCacheMap of the current cache file and
 * keeps a static registry of maps keyed by cache filename. Callers ask for downloads, loads, saves
 * and deletes through intents or direct calls. FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDeleteTask do the work, and their local broadcasts come back to four
 * inner receivers. Those receivers update item status in the map and re-send the results as
 * AudioCache broadcasts. savingFilename, loadingFilename and pendingLoadFilename track the save
 * and load in flight, and activeDownloads keeps the service in the foreground. onCreate must run
 * before anything is broadcast.
 */
package com.Taldabex.imut.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusProvider {
    // Keeps the audio cache map of the current cache file, starts downloads into it
    // and broadcasts changes of the cache

    private Set<String> downloadingKeys;
    /**
     * Number of download requests that currently hold the foreground notification.
     * startForegroundNotification raises it and finishDownload lowers it. When it reaches zero the
     * cache is saved and the foreground state ends.
     */
    private int activeDownloads;

    /**
     * Obtained in onCreate and used to post progress updates under the same notification id as the
     * foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set on it stay set
     * until another call changes them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Created and registered in onCreate only while null; onDestroy unregisters it and sets it
     * back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none is. startSaver refuses a
     * second save of this same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFilename;

    /**
     * Created and registered in onCreate, and unregistered and set to null in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight, or empty when none is. startLoader skips a
     * repeat request for this name, and the loader receiver uses it to match CANCELLED,
     * FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loadingFilename;

    /**
     * Receives the AudioCacheUpdater results for downloads that belong to a cache file other than
     * the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so registered maps outlive a single service instance within the process. It is
     * created lazily by registerCache and stays null until then, so getCache returns null before
     * the first registration.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Starts empty. startDownload copies it into each download intent so that
     * FileDownloaderReceiver can tell whether a result belongs to the map now in use.
     */
    String currentFilename = "";
    /**
     * Replaced by setActiveFilename and mergeCache, and set to null in onDestroy, which is why the
     * public accessors check it for null.
     */
    AudioCacheMap cache;
    /**
     * Set whenever an item's status changes and after a load or merge. It is compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFilename. Both times start at 0, so nothing
     * counts as unsaved until a change happens.
     */
    private long lastSaveTime;
    /**
     * Load request that arrived while the same file was being saved. The saver receiver starts it
     * once SAVED, CANCELLED or ERROR arrives for that file.
     */
    private String pendingLoadFilename = "";

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Reports entries that the map evicts. An entry whose file was deleted produces a DELETED
     * broadcast; otherwise an ERROR broadcast is sent whose message names the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String url, String path, boolean path_deleted) {
            // path_deleted is supplied by AudioCacheMap. The url and path are passed on unchanged
            // to the broadcasts.
            if (path_deleted) {
                // The file was already deleted
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A map exists from construction, so the accessors work before onCreate. Its status listener
     * is attached only in onCreate, so status changes made before then are not broadcast.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
    }

    /**
     * This setter and the three after it pass straight through to the map and do nothing once
     * onDestroy has set cache to null.
     */
    public final void setItemSize(String url, int size) {
        if (cache != null) {
            cache.setSize(url, size);
        }
    }

    public final void updateItem(String url, int size, CacheItem.Status state) {
        if (cache != null) {
            cache.update(url, size, state);
        }
    }

    public final void setItemState(String url, CacheItem.Status state) {
        if (cache != null) {
            cache.setStatus(url, state);
        }
    }

    public final void setItemFlag(String url, boolean flag_value) {
        if (cache != null) {
            cache.setDownloaded(url, flag_value);
        }
    }

    /**
     * Asks whether the map holds an entry for the url at all. isCached below asks the map whether
     * the item counts as cached.
     */
    public final boolean isTracked(String url) {
        if (cache != null) {
            return cache.contains(url);
        }

        return false;
    }

    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }

        return false;
    }

    /**
     * Returns an empty string when there is no map. Callers need to check for that before building
     * a File from the result.
     */
    public final String getItemPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        }

        return "";
    }

    /**
     * Returns an empty string when there is no map, in the same way as getItemPath.
     */
    public final String getItemKey(String url) {
        if (cache != null) {
            return cache.getKey(url);
        }

        return "";
    }

    /**
     * With no map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }

        return CacheItem.empty();
    }

    /**
     * Returns true once the url is non-empty, the device is connected and the item is cached,
     * which is before any file has been removed. The outcome arrives later as a DELETED or ERROR
     * broadcast from the FileDeleteTask callback. With an empty stored path nothing changes,
     * although true is still returned.
     */
    public final boolean deleteItem(final String url) {
        boolean success = false;

        if (cache != null && url != null && url.length() > 0 && ConnectionChecker.isConnected() && cache.isCached(url)) {
            success = true;

            final String path = cache.getPath(url);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The callback marks the entry as not downloaded and READY only after the file
                    // is really gone. A failed delete leaves the entry unchanged and sends an
                    // error message that names the path.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    fileDeleteTask.execute(new String[]{ path });
                } else {
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }
        }

        return success;
    }

    /**
     * Starts a plain download that does not overwrite an existing file and plays nothing
     * afterwards.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the url is already downloading, is cached and its file exists, or a
     * FileDownloader request was sent; otherwise it returns false. For example, a url cached with
     * an existing file raises activeDownloads from 0 to 1, sends ALREADY_IN_CACHE, and then
     * finishDownload brings the count back to 0 and stops the foreground state.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        boolean success = false;

        // A url that is already marked starts nothing and raises no count. isDownloading(null) is
        // false, so a null url takes the else branch.
        if (isDownloading(url)) {
            success = true;
        }
        else {
            // Goes to the foreground and counts one active download before the url, cache and
            // connection checks run. When they start no download, finishDownload lowers the count
            // again at once.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            startForegroundNotification(notification);

            if (cache != null) {
                if (url != null && url.length() > 0) {
                    boolean already_in_cache = false;

                    // With overwrite set, or with a cached entry whose file is gone, the code goes
                    // on to start a new download.
                    if (!overwrite && cache.isCached(url)) {
                        String path = cache.getPath(url);
                        File file = new File(path);
                        if (file.exists()) {
                            already_in_cache = true;
                            success = true;
                            cache.setStatus(url, CacheItem.Status.READY);
                            broadcastAlreadyInCache(url, path);
                        }
                    }

                    if (!already_in_cache) {
                        // Check whether we are online
                        if (ConnectionChecker.isConnected()) {
                            success = true;

                            // The entry becomes QUEUED before the downloader starts.
                            // FileDownloaderReceiver then moves it to DOWNLOADING and on to
                            // DOWNLOADED, CANCELLED or ERROR.
                            cache.setStatus(url, CacheItem.Status.QUEUED);

                            // Makes sure the target directory exists before the downloader writes
                            // into it. The boolean result of mkdirs is not checked.
                            File directory = new File(cache.getDirectory());
                            directory.mkdirs();

                            // Create a key for this file & store it
                            String key = cache.createKey(url);
                            // The key is stored before cache.getPath(url) is read for TO_PATH
                            // below.
                            cache.setKey(url, key);

                            Intent downloadIntent = new Intent(this, FileDownloader.class);
                            downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", url);
                            downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.TO_PATH", cache.getPath(url));
                            downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.ACCEPT_HEADER", "audio/*");
                            downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY", autoplay);

                            // The downloader broadcasts carry this extra back, and
                            // FileDownloaderReceiver compares it with currentFilename.
                            downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.TIMESTAMP", System.currentTimeMillis());

                            if (autoplay_intent != null) {
                                downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY_INTENT", autoplay_intent);
                            }
                            // The download intent always carries OVERWRITE as false, whatever
                            // value the overwrite parameter has.
                            downloadIntent.putExtra("com.Taldabex.imut.myapp.extra.OVERWRITE", false);
                            // Specify MIME types that are not acceptable
                            ArrayList<String> list = new ArrayList<>();
                            // Lists MIME types that the downloader is told not to accept.
                            list.add("text/html");
                            downloadIntent.putStringArrayListExtra("com.Taldabex.imut.myapp.extra.UNACCEPTABLE_MIME_TYPES", list);
                            startService(downloadIntent);

                            // The url is marked only after startService, so the check just below
                            // finds it and the foreground count raised above stays held.
                            markDownloading(url);
                        }
                    }
                }
            }

            // No request was sent, for example because the url was empty, the item was already
            // cached or the device was offline, so the count raised above is released again.
            if (!isDownloading(url)) {
                finishDownload();
            }
        }

        return success;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        String path = "";

        if (cache != null) {
            path = cache.getDirectory();
        }

        return path;
    }

    /**
     * Does nothing unless save_filename, key and path are all non-empty. The callers pass the url
     * as key. All extras of the download intent are copied first and then the filename, KEY and
     * PATH are set. Started with startForegroundService, so on Android O and later
     * AudioCacheUpdater must call startForeground soon after it starts.
     */
    private void startUpdater(String save_filename, String key, String path, Intent download_intent) {
        if (save_filename != null && !save_filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {

            Intent intent = new Intent("com.Taldabex.imut.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (download_intent != null) {
                intent.putExtras(download_intent.getExtras());
            }
            intent.putExtra("com.Taldabex.imut.myapp.extra.AUDIO_CACHE_FILENAME", save_filename);
            intent.putExtra("com.Taldabex.imut.myapp.extra.KEY", key);
            intent.putExtra("com.Taldabex.imut.myapp.extra.PATH", path);

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the registration for that filename. A null or empty filename is ignored.
     * The ConcurrentHashMap is created on the first call.
     */
    public static void registerCache(String filename, AudioCacheMap cache_map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (caches != null) {
                if (cache_map != null) {
                    caches.put(filename, cache_map);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }

        return cache;
    }

    /**
     * Handles results from AudioCacheUpdater, whose KEY extra is the download url. SAVED sends the
     * autoplay intent when it is flagged and always broadcasts DOWNLOADED. All three actions
     * release the foreground count only when the url is still marked, so an update whose mark was
     * already cleared by FileDownloaderReceiver does not lower it a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Taldabex.imut.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.Taldabex.imut.myapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    String local_path = intent.getStringExtra("com.Taldabex.imut.myapp.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                // A PendingIntent whose owner has cancelled it throws
                                // CanceledException, which is ignored so that the DOWNLOADED
                                // broadcast is still sent.
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore intent if it no longer exists
                            }
                        }
                    }

                    if (isDownloading(key)) {
                        removeDownloadKey(key);
                        broadcastDownloaded(key, local_path);

                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, local_path);
                    }
                }

            } else if ("com.Taldabex.imut.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.Taldabex.imut.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removeDownloadKey(key);

                        finishDownload();
                    }
                }

            } else if ("com.Taldabex.imut.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Taldabex.imut.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removeDownloadKey(key);

                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename and ignores results for
     * any other file. Each of the three outcomes clears savingFilename and then starts the load
     * that was deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Taldabex.imut.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR the changes still
                    // count as unsaved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved_intent = new Intent();
                    saved_intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(saved_intent);

                    // Must be cleared before startLoader runs, because startLoader defers any load
                    // whose name matches savingFilename and would only defer it again.
                    savingFilename = "";

                    // pendingLoadFilename is cleared inside startLoader once the loader really
                    // starts, and cleared again here.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.Taldabex.imut.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Tells listeners that this save was cancelled, using the filename as the only
                    // extra.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.Taldabex.imut.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sends a generic error broadcast whose FILE extra is empty, so listeners are
                    // not told which file failed to save.
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE a LOADED file is merged into the
     * current map and a FILE_NOT_FOUND file is flagged in preferences. Without it, a load of the
     * current file becomes the active map, and the other results are matched against
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean merge_and_delete = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        // mergeCache returns false when the loaded file is the current file or has
                        // no registered map, and in that case no LOADED broadcast is sent.
                        boolean merge_done = mergeCache(filename);
                        if (merge_done) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Looks up the map registered under this name. If that map differs from
                        // the old one, the old one is merged into it, and the result becomes the
                        // active map.
                        setActiveFilename(filename, true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared whether or not loadingFilename named this file.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A file that is not current stays registered for setActiveFilename
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }

            } else if ("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
                // A cancellation for a file other than the one being loaded is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

            } else if ("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    // markNotFound ignores a null or empty filename, so a missing extra does
                    // nothing here.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }

            } else if ("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                boolean merge_and_delete = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");
                // Errors from merge loads are ignored: nothing is broadcast and loadingFilename is
                // left unchanged.
                if (!merge_and_delete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Writes a boolean key made of "notfound_" and the filename into the private
     * "AudioCacheService" preferences. apply() writes to disk asynchronously, and nothing in this
     * class reads the flag.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is acted on when it carries the current cache
     * filename or when the current map contains its url. The cache field is used here without a
     * null check, and onDestroy unregisters this receiver before it sets cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean found_in_current_cache = false;

            // A missing extra leaves found_in_current_cache false, and the result is then matched
            // only by the url.
            String from_filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.AUDIO_CACHE_FILENAME");
            if (from_filename != null && from_filename.equals(currentFilename)) {
                found_in_current_cache = true;
            }

            if ("com.Taldabex.imut.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    if (found_in_current_cache || cache.contains(url)) {

                        String path = intent.getStringExtra("com.Taldabex.imut.myapp.extra.TO_PATH");

                        // Moves the entry on from the QUEUED status that startDownload set.
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);

                        // Marks again only a download this service requested. One it did not
                        // start was never counted, so its end must not lower the foreground count.
                        if (found_in_current_cache) {
                            markDownloading(url);
                        }

                        Intent downloading_intent = new Intent();
                        downloading_intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.DOWNLOADING");
                        downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloading_intent.putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", url);
                        downloading_intent.putExtra("com.Taldabex.imut.myapp.extra.TO_PATH", path);

                        // Lets listeners know the transfer has begun, with the source url and the
                        // target path.
                        broadcastManager.sendBroadcast(downloading_intent);
                    }
                }
            }

            if ("com.Taldabex.imut.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    // A download for another cache file can still update this map if the map holds
                    // the same url.
                    if (found_in_current_cache || cache.contains(url)) {

                        String path = intent.getStringExtra("com.Taldabex.imut.myapp.extra.TO_PATH");

                        // The flag is set before the status, so any listener reacting to
                        // DOWNLOADED sees the item already marked as downloaded.
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore intent if it no longer exists
                                }
                            }
                        }

                        // Must be read before removeDownloadKey, because the removal clears the
                        // mark that isDownloading looks for. For example, if the current file
                        // changed from X to Y during a download started for X, then found is false
                        // but the url is still marked, so the count is still released.
                        boolean foreground = found_in_current_cache || isDownloading(url);

                        removeDownloadKey(url);
                        broadcastDownloaded(url, path);

                        if (foreground) {
                            finishDownload();
                        }
                    }

                    // The download came from a different cache file, so AudioCacheUpdater is asked
                    // to record it there. This also runs when the current map does not contain the
                    // url.
                    if (!found_in_current_cache) {
                        // The download was requested for another cache file; update that file
                        String path = intent.getStringExtra("com.Taldabex.imut.myapp.extra.TO_PATH");

                        startUpdater(from_filename, url, path, intent);
                    }
                }

            }
            else if ("com.Taldabex.imut.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    if (found_in_current_cache || cache.contains(url)) {

                        long progress = intent.getLongExtra("com.Taldabex.imut.myapp.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.Taldabex.imut.myapp.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.Taldabex.imut.myapp.extra.TO_PATH");
                        // Shows only the file name in the notification, for example c.mp3 for
                        // /a/b/c.mp3. A missing path shows an empty text.
                        String basename = path != null ? getBaseName(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int) total_bytes, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so the existing foreground
                        // notification is updated instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                        // not broadcasting progress
                    }
                }
            }
            else if ("com.Taldabex.imut.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    if (found_in_current_cache || cache.contains(url)) {

                        cache.setStatus(url, CacheItem.Status.CANCELLED);

                        // Releases the count only for a download this service is tracking, either
                        // through its cache filename or through its mark. finishDownload clamps
                        // the count at zero.
                        if (found_in_current_cache || isDownloading(url)) {
                            removeDownloadKey(url);

                            finishDownload();
                        }
                    }
                }

            } else if ("com.Taldabex.imut.myapp.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    if (found_in_current_cache || cache.contains(url)) {

                        cache.setStatus(url, CacheItem.Status.ERROR);

                        // When the downloader supplies a message, that message is sent in the FILE
                        // extra of the ERROR broadcast. Without a message the generic error is
                        // sent, whose FILE extra is empty.
                        String error_message = intent.getStringExtra("com.Taldabex.imut.myapp.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            Intent error_intent = new Intent();
                            error_intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.ERROR");
                            error_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            error_intent.putExtra("com.Taldabex.imut.myapp.extra.FILE", error_message);

                            broadcastManager.sendBroadcast(error_intent);
                        } else {
                            broadcastError();
                        }

                        if (found_in_current_cache || isDownloading(url)) {
                            removeDownloadKey(url);

                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    // Returns the part of the path after the last '/' (or '\' if there is no '/')
    private static String getBaseName(String path) {
        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        // A path with no separator at all is returned as it is. For example, C:\dir\a.mp3 contains
        // no '/', so the split falls back to '\' and the result is a.mp3.
        if (index >= 0) {
            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * Nothing is saved while currentFilename is empty, because startSaver needs a non-empty
     * filename.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * For example, a status change at 1000 ms after the last SAVED at 900 ms returns true. Equal
     * times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
            // notification is ongoing, shows no time and alerts only once.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Makes the map loaded for another file the current map: it gets this service's listeners, it
     * is passed the old map through merge, and it is registered under currentFilename. The stream
     * file with that name is then deleted, flagged as not found and unregistered. Returns true
     * only when a map was registered for the name and the name is not the current file.
     */
    private boolean mergeCache(String filename) {
        boolean merge_done = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

            AudioCacheMap cache_from = getCache(filename);
            if (cache_from != null) {

                if (cache_from != null) {
                    cache_from.evictionListener = evictionListener;
                    cache_from.statusListener = cacheListener;

                    // The old map is skipped when it is the same object as the loaded map or is
                    // null.
                    if (cache_from != cache && cache != null) {
                        cache_from.merge(cache);
                    }

                    cache = cache_from;
                    // Registering under the current name means a later getCache(currentFilename)
                    // or save of the current file uses the merged map.
                    registerCache(currentFilename, cache);
                }

                // Delete the cache file that was merged
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();

                if (file.exists()) {
                    // The result of the delete is ignored. The merge counts as done whether or not
                    // the file could be removed.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // ignore
                        }
                    });

                    fileDeleteTask.execute(new String[]{path});
                }

                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }

                merge_done = true;
            }
        }

        return merge_done;
    }

    /**
     * A file with no registered map gets a new empty map, registered under its name, and a loader
     * is started. The LOADED broadcast for that file then calls this method again with
     * unload_previous set, and the registered map is found. In the empty-map branch the previous
     * map is replaced without any merge.
     */
    final void setActiveFilename(String filename, boolean unload_previous) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // If the map was not found, use a new empty map and start a loader
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            map.evictionListener = evictionListener;
            map.statusListener = cacheListener;

            if (unload_previous) {
                // The old map is merged only into a different object, which avoids merging a map
                // into itself.
                if (cache != null && map != cache) {
                    map.merge(cache);
                }
            }

            cache = map;
        }

        // Set last, after the new map is in place, so the LOADED broadcast for this file later
        // matches currentFilename.
        currentFilename = filename;
    }

    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and every receiver registration below uses this manager, so it
        // has to be set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later notifications need a channel. This one has low importance, is
        // hidden on the lock screen, and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channel_name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor normally creates the map already. This covers a null or EMPTY map, and
        // the new map gets the status listener on the next line.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // create cache if we don't have one
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }

        // Set the status listener of the cache
        cache.statusListener = cacheListener;

        // Each receiver is registered with the local broadcast manager, so it only hears
        // broadcasts sent inside this app's process. The null checks stop a second registration.
        if (downloaderReceiver == null) {
            IntentFilter downloader_filter = new IntentFilter("com.Taldabex.imut.myapp.FileDownloader.broadcast.DOWNLOADED");
            downloader_filter.addAction("com.Taldabex.imut.myapp.FileDownloader.broadcast.DOWNLOADING");
            downloader_filter.addAction("com.Taldabex.imut.myapp.FileDownloader.broadcast.PROGRESS");
            downloader_filter.addAction("com.Taldabex.imut.myapp.FileDownloader.broadcast.CANCELLED");
            downloader_filter.addAction("com.Taldabex.imut.myapp.FileDownloader.broadcast.ERROR");
            downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloader_filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saver_filter = new IntentFilter("com.Taldabex.imut.myapp.AudioCacheSaver.broadcast.SAVED");
            saver_filter.addAction("com.Taldabex.imut.myapp.AudioCacheSaver.broadcast.CANCELLED");
            saver_filter.addAction("com.Taldabex.imut.myapp.AudioCacheSaver.broadcast.ERROR");
            saver_filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saver_filter);
                // savingFilename and loadingFilename are reset together with their receivers, so
                // no stale name blocks a new save or load.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loader_filter = new IntentFilter("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.LOADED");
            loader_filter.addAction("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loader_filter.addAction("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.CANCELLED");
            loader_filter.addAction("com.Taldabex.imut.myapp.AudioCacheLoader.broadcast.ERROR");
            loader_filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loader_filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updater_filter = new IntentFilter("com.Taldabex.imut.myapp.AudioCacheUpdater.broadcast.SAVED");
            updater_filter.addAction("com.Taldabex.imut.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            updater_filter.addAction("com.Taldabex.imut.myapp.AudioCacheUpdater.broadcast.ERROR");
            updater_filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updater_filter);
            }
        }
    }

    /**
     * START and SET_ITEM do nothing except keep the service started. An unknown action is ignored.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Taldabex.imut.myapp.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.Taldabex.imut.myapp.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFilename when no name is given. If both are empty, startSaver
            // ignores the request.
            String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");

            // if no filename, use the current filename
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED missing or false the save always runs, subject to startSaver's
            // checks. With it set, the save runs only if a change is newer than the last SAVED.
            boolean only_if_changed = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Taldabex.imut.myapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME");

            // if no filename, use the current filename
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // The loader is asked for this file without touching the current map. The LOADED
            // handler decides whether it becomes active.
            startLoader(filename);
        } else if (action.equals("com.Taldabex.imut.myapp.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.Taldabex.imut.myapp.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD action passes the FROM_URI, OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT
            // extras straight to startDownload.
            String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.Taldabex.imut.myapp.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.Taldabex.imut.myapp.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI");
            deleteItem(url);
        }

        // Not restarted if killed
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name whether or not it has changed. startSaver also
     * registers the map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    final void startLoader(String filename) {
        // A repeated load of the file that is already loading is ignored until LOADED, CANCELLED
        // or an error clears loadingFilename.
        // A load of the file that is being saved waits until the saver's receiver starts it.
        if (filename != null && filename.equals(savingFilename)) {
            pendingLoadFilename = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);

            // Set before startService so that the loader receiver can match the broadcasts that
            // come back by name.
            loadingFilename = filename;

            startService(loadIntent);

            // The deferred request is now running, so it is cleared and the saver receiver will
            // not start it a second time.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache_map) {
        // A save of a different file while another save is in flight overwrites savingFilename,
        // after which the saver receiver ignores results for the first file.
        if (filename != null && filename.length() > 0 && cache_map != null && !filename.equals(savingFilename)) {

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before AudioCacheSaver starts.
            registerCache(filename, cache_map);
            saveIntent.putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);

            savingFilename = filename;

            // Started as a foreground service, so on Android O and later AudioCacheSaver has to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sent after a download finishes, either straight from FileDownloader or through
     * AudioCacheUpdater, with the source url and the local path.
     */
    final void broadcastDownloaded(String from_url, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", from_url);
        intent.putExtra("com.Taldabex.imut.myapp.extra.TO_PATH", to_path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load is applied, merged, or finished for a file that is not current.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when a cached url still has its file, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String from_url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", from_url);
        intent.putExtra("com.Taldabex.imut.myapp.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string, so listeners cannot tell which file or url failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Taldabex.imut.myapp.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass the url as filename, so the FILE extra holds the url and
     * ERROR_MESSAGE holds the text.
     */
    final void broadcastErrorMessage(String filename, String description) {
        Intent intent = new Intent();
        intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Taldabex.imut.myapp.extra.ERROR_MESSAGE", description);
        intent.putExtra("com.Taldabex.imut.myapp.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the eviction listener and by deleteItem once the file is gone.
     */
    final void broadcastDeleted(String from_url, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", from_url);
        intent.putExtra("com.Taldabex.imut.myapp.extra.TO_PATH", to_path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every bind returns a new ServiceBinder wrapping this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true means the system calls onRebind when clients bind again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered before cache is set to null, so no broadcast can reach a
     * receiver that uses the null map. The save started by saveCurrentCache is no longer tracked
     * here, because the saver receiver is already unregistered.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only when a change is newer than the last SAVED, and only if currentFilename is
        // non-empty.
        saveCurrentCache();

        if (cache != null) {
            // Clear listeners before the service is destroyed
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Attached to each map that becomes current. It marks the cache as changed, broadcasts
     * STATUS_CHANGE with the status name and the url, and then forwards the change to the optional
     * listener.
     */
    private CacheStatusListener cacheListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status item_status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Taldabex.imut.myapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status is sent as its enum name, so receivers compare it as a string.
            intent.putExtra("com.Taldabex.imut.myapp.extra.STATUS", item_status.name());
            intent.putExtra("com.Taldabex.imut.myapp.extra.FILE", url);

            broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(url, item_status);
            }
        }
    };

    private CacheStatusListener listener;

    /**
     * Returns false for a null url and when nothing is marked.
     */
    final boolean isDownloading(String url) {
        if (downloadingKeys == null)
            return false;

        if (url == null) {
            return false;
        }

        return downloadingKeys.contains(url);
    }

    /**
     * Marking does not change activeDownloads; only startForegroundNotification raises the count.
     * Adding a url that is already in the set has no effect, so the second mark in the DOWNLOADING
     * handler is harmless.
     */
    private void markDownloading(String key) {
        if (downloadingKeys == null)
            downloadingKeys = new android.support.v4.util.ArraySet<String>();

        downloadingKeys.add(key);
    }

    /**
     * The set is dropped once it is empty, and isDownloading treats a null set as nothing
     * downloading.
     */
    private void removeDownloadKey(String key) {
        if (downloadingKeys != null) {
            downloadingKeys.remove(key);

            if (downloadingKeys.isEmpty()) {
                downloadingKeys = null;
            }
        }
    }

    /**
     * Each call raises the count by one and posts or refreshes the single foreground notification
     * under one fixed id.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloads ++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * For example, two started downloads give a count of 2. The first result lowers it to 1 and
     * the service stays in the foreground. The second lowers it to 0, which saves the cache and
     * removes the notification. An extra call at 0 would give -1, which is clamped back to 0 and
     * repeats the save and stop.
     */
    private void finishDownload() {
        activeDownloads --;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Registered in onCreate and unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-private and assigned in onCreate. Every broadcast helper uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
}
