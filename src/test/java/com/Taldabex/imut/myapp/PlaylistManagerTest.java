/*
 * Tests the PlaylistManager service, driven by intents whose actions are PREFIX + "action." +
 * LOAD, SAVE, EXPAND or CANCEL, with a filename extra. Results arrive as PREFIX + "broadcast." +
 * ... broadcasts, which setUp records. Each test starts from the same one-track current playlist,
 * held statically by PlaylistManager. The tests cover loading (fresh, stale, missing, unnamed),
 * expanding from resource arrays, saving, cancelling queued work, and the shared status that
 * readStatus returns after each action.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getPrefix();
    private static final String EXTRA = "com.Taldabex.imut.myapp.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        AppHost.newApp();
        broadcasts = AppHost.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        PlaylistManager.setCurrentPlaylist(playlist("playlist-id"));
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "http://127.0.0.1/playlist");
        expander.title = "Title";
        return expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"The A"}, new String[]{"audio"}).build();
    }

    /**
     * Every action goes to PlaylistManager by explicit class, with the filename under EXTRA +
     * "FILENAME", which may be null.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action).setClass(app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * startService only queues the intent; runStartedServices makes it run before the test goes
     * on.
     */
    private void run(Intent intent) throws Exception {
        app.startService(intent);
        AppHost.runStartedServices();
    }

    private String last(String extra) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // Strips PREFIX so a result reads like "broadcast.PLAYLIST_SAVED save.json", which keeps
        // each expected string short.
        return intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(EXTRA + extra);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        run(intent("SAVE", "load.json"));
        // Clearing the current playlist proves that the one checked afterwards came from the file.
        PlaylistManager.setCurrentPlaylist(null);

        run(PlaylistManager.newLoadIntent(app, "load.json"));

        assertEquals("broadcast.PLAYLIST_LOADED playlist-id", last("PLAYLIST_ID"));
        assertEquals("playlist-id", PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        run(intent("SAVE", "stale.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age used next, so the
        // load reports STALE.
        Thread.sleep(5);

        run(intent("LOAD", "stale.json").putExtra(PlaylistManager.INTENT_MAX_AGE_MILLISECS, 1L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last("STATUS"));
        run(intent("LOAD", "missing.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last("STATUS"));
        // An empty filename is treated as an error rather than as a file that is not found.
        run(intent("LOAD", ""));
        assertEquals("broadcast.ERROR ERROR_LOADING", last("STATUS"));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        run(intent("EXPAND", "expand.json")
                .putExtra(PlaylistManager.INTENT_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.INTENT_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.INTENT_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.INTENT_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.INTENT_SAVE_AFTER_EXPANDING, true));

        // Expanding broadcasts PLAYLIST_EXPANDED first, and the save requested by
        // INTENT_SAVE_AFTER_EXPANDING follows as the last broadcast.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("broadcast.PLAYLIST_SAVED expand.json", last("FILENAME"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("playlist-id", expanded.id);
        assertEquals("Title", expanded.title);
        // The id and title are kept, and a track from the resource arrays is added after the
        // existing one, giving two tracks.
        assertEquals(2, expanded.tracks.size());
        assertEquals("track_2.mp3", expanded.tracks.get(1).file);
        assertTrue(app.getFileStreamPath("expand.json").exists());

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, so EXPAND reports ERROR_EXPANDING.
        run(intent("EXPAND", null));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last("STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        run(intent("SAVE", "save.json"));
        assertEquals("broadcast.PLAYLIST_SAVED save.json", last("FILENAME"));

        PlaylistManager.setCurrentPlaylist(null);
        // A SAVE with no current playlist fails, and the file written by the first save stays
        // loadable.
        run(intent("SAVE", "save.json"));
        assertEquals("broadcast.ERROR ERROR_SAVING", last("STATUS"));

        run(PlaylistManager.newLoadIntent(app, "save.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("playlist-id", loaded.id);
        assertEquals("Title", loaded.title);
        assertEquals("The A", loaded.tracks.get(0).description);
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpand() throws Exception {
        run(intent("SAVE", "cancel.json"));
        for (Intent intent : new Intent[]{intent("LOAD", "cancel.json"), intent("EXPAND", null)}) {
            // A fresh service for each intent lets its worker looper be paused so that LOAD or
            // EXPAND is still queued when CANCEL arrives.
            ServiceController<PlaylistManager> controller = Robolectric.buildService(PlaylistManager.class).create();
            // The worker looper is read by reflection from the service's mServiceLooper field.
            Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(looper).pause();
            controller.get().onStartCommand(intent, 0, 1);
            controller.get().onStartCommand(intent("CANCEL", null), 0, 2);
            // Once resumed, the queued LOAD or EXPAND finds the cancel and stops; idling the main
            // looper then delivers its broadcast.
            shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
        }

        // LOAD runs first and EXPAND second, so the EXPAND cancel is last; removing it shows the
        // LOAD cancel before it.
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last("STATUS"));
        broadcasts.remove(broadcasts.size() - 1);
        assertEquals("broadcast.ERROR CANCELLED_LOADING", last("STATUS"));
    }

    @Test
    public void statusIsTheLastThatAnyInstanceWrote() throws Exception {
        // A new app has no status written yet, so readStatus returns UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));

        // A file that holds no playlist fails to load and leaves the status LOADING
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes());
        run(intent("LOAD", "broken.json"));
        // The failed load reports its status as LOADING, and isLoading agrees.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED LOADING", last("STATUS"));
        assertTrue(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isSaving(app));
        assertFalse(PlaylistManager.isExpanding(app));

        run(intent("SAVE", "status.json"));
        // The later SAVE replaces that status, so only the most recent action's status is kept.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoading(app));
    }
}
