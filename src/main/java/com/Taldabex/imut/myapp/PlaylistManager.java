/*
 * Serves LOAD, EXPAND and SAVE requests one at a time on IntentService's worker thread and reports
 * each outcome as a local broadcast. The three actions share the loaded playlist through a static
 * field: LOAD sets it, EXPAND replaces it with a playlist built from string array resources, and
 * SAVE writes it to a file. Every step also writes a PlaylistStatus to shared preferences, so
 * static checks can read the last state without the service. CANCEL is handled in onStartCommand
 * on the main thread, which marks the running store or expander and the cancelled flag, then stops
 * the service.
 */
package com.Taldabex.imut.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Bundled intent string keys:
     *
     * Most action intents accept a filename and most broadcast intents include it.
     */

    private static final String PREFIX = "com.Taldabex.imut.myapp.Audioplayer_1626044972_c2991abbdb.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.Taldabex.imut.myapp.PlaylistManager.";

    // Name of the shared preferences that hold the persisted status, and the key of the status
    private static final String PREFS_NAME = "com.Taldabex.imut.myapp.Audioplayer_1626044972_c2991abbdb.PlaylistManager";
    /**
     * The status is stored as the PlaylistStatus constant's name. readStatus parses it back with
     * valueOf, so renaming a constant leaves older stored names unparseable.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Action intents. Pass the indicated extras.
     */

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Saves the static current playlist to the file named by INTENT_FILENAME; a current playlist
     * must already be set.
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Needs the four INTENT_*_RES_ID extras and a current playlist. With
     * INTENT_SAVE_AFTER_EXPANDING and INTENT_FILENAME, it also saves the result.
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Needs no extras and acts at once, even on a request that is already running.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast intents that are sent.
     *
     * Error broadcast intents include the status name as a string for INTENT_STATUS,
     * and possibly some other data depending upon which action failed.
     *
     * Loaded and expanded broadcast intents include a Playlist ID as a string for INTENT_PLAYLIST_ID.
     */
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries INTENT_PLAYLIST_ID but no file name.
     */
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a load ends with no playlist and no cancel; it carries INTENT_STATUS and
     * INTENT_FILENAME.
     */
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the name of the file the playlist was written to.
     */
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure and every cancel, with INTENT_STATUS and, where known, the file name
     * or the playlist id.
     */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The PlaylistStatus constant's name, as a string.
     */
    private static final String INTENT_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String INTENT_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String INTENT_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * These four are string array resource ids, read with getIntExtra; element i of each array
     * forms track i.
     */
    public static final String INTENT_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String INTENT_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String INTENT_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean extra, taken as false when absent.
     */
    public static final String INTENT_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Max age = one day, 86400000 milliseconds
    public static final String INTENT_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This default applies only when a LOAD intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;

    /**
     * This is static, so the loaded playlist outlives this IntentService instance, which stops
     * once its queue is empty. The static getters read it from other components.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The static isLoading, isExpanding and isSaving checks read only the persisted copy, never
     * this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This must run before broadcastError, which reports the current field value as INTENT_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError, the NOT_LOADED broadcast and onDestroy within this
        // instance; the persisted copy feeds readStatus in any component.
        this.status = status;
        // Every transition is written to disk synchronously through putStatus, so the static
        // checks see it at once.
        putStatus(PREFS_STATUS, status);
    }

    /**
     * Replaced on each load and save; the main thread reads it in onDestroy and onStartCommand to
     * cancel, hence volatile.
     */
    private volatile Playlist.PlaylistFileStore playlistStore;
    /**
     * Left set after an expand ends, so the cancel check in a later LOAD also looks at it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * onStartCommand sets this on the main thread and onHandleIntent reads it on the worker
     * thread. It is never set back to false in this class.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any onHandleIntent, so the broadcast helpers can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // An explicit intent with ACTION_LOAD aimed at PlaylistManager; the caller still has to
        // start the service with it.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(INTENT_FILENAME, filename);
        intent.putExtra(INTENT_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. For a
     * cancelled or FAILED store no status is set here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The store is kept in a field so that onDestroy and a CANCEL in onStartCommand can mark
        // it cancelled while the load runs.
        playlistStore = new Playlist.PlaylistFileStore();
        // Stays null unless the FRESH branch runs.
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                long now = System.currentTimeMillis();
                // When the file is absent, load throws FileNotFoundException before touching the
                // state, and the first catch below maps it to NOT_FOUND.
                playlistStore.load(this, filename);
                // Only the store's own state decides here; the cancelled flag is checked later, in
                // onHandleIntent.
                boolean loadCanceled = this.playlistStore.isCancelled() || playlistStore.state == Playlist.PlaylistFileStore.LoadState.FAILED;
                if (!loadCanceled) {
                    long delta = now - playlistStore.timestamp;
                    // For example, with maxAge 86,400,000 and a file written 90,000,000 ms ago,
                    // delta exceeds maxAge and the result is STALE. A negative delta (a timestamp
                    // in the future) is also stale. A maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The copy gets its own track list, apart from the store's playlist.
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the static playlist
                        // and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Also covers read errors that occur while the file is read line by line.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * This works without the service running and returns the last status any instance wrote,
     * including final states such as SAVED. It returns UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Try reading status from persistent storage
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // getSharedPreferences gives one shared instance per name within a process, so the
        // service's commits are seen here at once.
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                // The default is never used, since contains was checked just above.
                String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that matches no constant.
                // Nothing here catches it, so it reaches the caller, including isLoading,
                // isExpanding and isSaving.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets code outside this service choose the playlist that later SAVE and EXPAND requests use,
     * without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, goes straight to ERROR_SAVING with an error
     * broadcast. Only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String saveAs) {
        // For example, (playlist, "a.json") saves, while (null, "a.json"), (playlist, null) and
        // (playlist, "") all go to ERROR_SAVING.
        if (playlist != null && saveAs != null && !"".equals(saveAs)) {
            // SAVING is set first, so onDestroy leaves the new store alone for the whole write.
            setStatus(PlaylistStatus.SAVING);
            // This replaces any store left from a load. Because status is SAVING here, onDestroy
            // does not cancel this store.
            playlistStore = new Playlist.PlaylistFileStore(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                // Any IOException, including a JSON failure that save wraps, falls through to the
                // error path below.
                playlistStore.save(this, saveAs);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveAs);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // saveAs goes out as the file name; a save error never carries a playlist id.
        broadcastError(saveAs, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        // With CATEGORY_DEFAULT on the intent, a receiver's IntentFilter must list that category
        // to match. This holds for every broadcast this service sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null filename or playlistId values are left out of the extras. The status extra is whatever
     * setStatus last stored.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(INTENT_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is on disk before the next step runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        // The same preferences file that readStatus reads.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Null until a LOAD, an EXPAND or setCurrentPlaylist in this process has set it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // True only for EXPANDING; an expand that goes on to save reads as SAVING until the save
        // ends.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand can end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns one manager per process, so receivers registered anywhere in the app
        // hear these broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is only cancelled when the status is not SAVING. Only stores and expanders still
        // PENDING or RUNNING are cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.state == Playlist.PlaylistFileStore.LoadState.PENDING || playlistStore.state == Playlist.PlaylistFileStore.LoadState.RUNNING)) {
            // With the state CANCELLED, the store's per-line check stops reading, and loadPlaylist
            // returns null without setting a status.
            playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // The expander then adds no more tracks, and build returns null.
            playlistExpander.cancel();
        }
        // super runs last, so the cancels above are in place before IntentService stops its worker
        // looper.
        super.onDestroy();
    }

    /**
     * This runs on the worker thread, one intent at a time in arrival order. CANCEL takes effect
     * in onStartCommand instead, so it can reach an intent that is already running here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_FILENAME);
                // A missing extra means one day. newLoadIntent always passes 0.
                long maxAge = intent.getLongExtra(INTENT_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist;
                // This local shadows the static field of the same name; the static one is written
                // only as PlaylistManager.currentPlaylist below.
                Playlist currentPlaylist = null;
                // A null or empty filename is reported as ERROR_LOADING without trying a load.
                if (filename != null && !"".equals(filename)) {
                    // A stale, absent, failed or cancelled load leaves loadedPlaylist null.
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load returns, so a cancel that arrived during loading wins
                // even over a loaded playlist.
                boolean loadCancelled = cancelled || playlistStore != null && playlistStore.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled();
                // The cancelled flag stays true for this instance, and playlistStore and
                // playlistExpander keep the objects of earlier requests. So any earlier CANCEL, or
                // a cancelled expander left from an earlier EXPAND, also leads here.
                if (loadCancelled) {
                    // CANCELLED_LOADING replaces whatever loadPlaylist set, FRESH included.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null without a cancel sends NOT_LOADED with the status left by loadPlaylist:
                // STALE, NOT_FOUND, ERROR_LOADING, or LOADING for a failed store.
                if (loadedPlaylist != null) {
                    // The static field and the LOADED broadcast are touched only here, after every
                    // cancel check has passed.
                    currentPlaylist = loadedPlaylist;
                    if (currentPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before broadcasting, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        PlaylistManager.currentPlaylist = currentPlaylist;
                        broadcast.putExtra(INTENT_FILENAME, filename);
                        // The id lets receivers tell which playlist arrived without reading the
                        // static field.
                        broadcast.putExtra(INTENT_PLAYLIST_ID, currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason, for example STALE when the file was older than
                    // maxAge.
                    intentBroadcast.putExtra(INTENT_STATUS, status.name());
                    intentBroadcast.putExtra(INTENT_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted even when no playlist is current, just before the error
                // below.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the rest of the branch works on one playlist even if
                // setCurrentPlaylist runs on another thread.
                Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // Kept for the error broadcasts after the expand, which send this id.
                    String currentPlaylistId = currentPlaylist.id;
                    // All four resource ids are needed. The default of 0 is not a valid resource
                    // id, so getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(INTENT_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INTENT_FILENAME);
                    // A null filename passes this test. With the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename));
                    // Saving needs both a non-empty file name and the flag set in the request.
                    saveAfterExpanding =
                            saveAfterExpanding && intent.getBooleanExtra(INTENT_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // The flag is checked before any resource is read, so a CANCEL received
                    // earlier stops the expand at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is kept in a field so CANCEL or onDestroy can
                                // cancel it while tracks are added and built.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.source);
                                if (playlistExpander != null) {
                                    String [] files = res.getStringArray(filesResId);
                                    String [] titles = res.getStringArray(titlesResId);
                                    String [] descriptions = res.getStringArray(descriptionsResId);
                                    String [] trackTypes = res.getStringArray(trackTypesResId);
                                    // The details are copied into the expander, and build sets
                                    // them on the new playlist.
                                    playlistExpander.title = currentPlaylist.title;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.genre = currentPlaylist.genre;
                                    // The result keeps the current playlist's id, source and
                                    // details, but it holds only the tracks from the four arrays,
                                    // none of the current playlist's tracks.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancel during expanding discards even a built
                    // playlist.
                    boolean cancelExpanding = playlistExpander != null && playlistExpander.isCancelled();
                    // Only the expander's state counts here; a CANCEL reaches it through
                    // onStartCommand, which also cancels the expander.
                    if (cancelExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is set before the static field changes and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The playlist as it was before expanding
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // From here on, the local names the expanded playlist, which is what gets
                        // stored and saved.
                        currentPlaylist = expandedPlaylist;

                        if (currentPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static playlist is replaced before the broadcast.
                            PlaylistManager.currentPlaylist = currentPlaylist;
                            broadcast.putExtra(INTENT_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save changes the persisted status to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final status.
                        if (saveAfterExpanding) {
                            // savePlaylist sends its own SAVED or ERROR broadcast, in addition to
                            // EXPANDED.
                            savePlaylist(currentPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built and no cancel was seen; receivers get
                        // ERROR_EXPANDING with the playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Expanding needs a playlist already loaded in this process. The error
                    // broadcast then carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The static current playlist is used, so an earlier LOAD, EXPAND or
                // setCurrentPlaylist must have set it.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(INTENT_FILENAME);
                // savePlaylist turns a null playlist or file name into ERROR_SAVING, so a SAVE
                // before any playlist is set reports an error instead of throwing.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as each start arrives, before the intent is queued, so
            // it can reach a request that onHandleIntent is handling now.
            if (ACTION_CANCEL.equals(action)) {
                // This flag alone makes the checks in LOAD and EXPAND report a cancel, whatever
                // the store or expander do.
                cancelled = true;
                if (playlistStore != null) {
                    // Set without checking the state; PlaylistFileStore.save never reads it, so a
                    // running save still completes.
                    playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even while other requests are
                // queued, and onDestroy then applies the same cancels.
                this.stopSelf();
            }
        }
        // CANCEL is still passed to super and queued. onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
