/*
 * Checks how AudioCacheService saves, loads and merges its cache files. Each test calls
 * onStartCommand on a service created in setUp, lets AppHost start whatever services that queues,
 * and then checks the SAVED, LOADED and ERROR broadcasts it recorded, the cache files, the
 * preferences and the service's items. setUp must reset the app through AppHost before recording,
 * so broadcasts from earlier tests are not seen.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * These must match the actions the service broadcasts exactly, or record never sees them.
     */
    private static final String SAVED = "com.Taldabex.imut.myapp.AudioCache.broadcast.SAVED";
    private static final String LOADED = "com.Taldabex.imut.myapp.AudioCache.broadcast.LOADED";
    private static final String ERROR = "com.Taldabex.imut.myapp.AudioCache.broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        AppHost.newApp();
        broadcasts = AppHost.record(SAVED, LOADED, ERROR);
        // The service is created but never started; the tests feed it commands with onStartCommand
        // directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * A null filename still adds the key with a null value; the tests pass null to act on the
     * current file.
     */
    private static Intent command(String action, String filename) {
        return new Intent("com.Taldabex.imut.myapp.AudioCache.action." + action)
                .putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename);
    }

    // Saves the service's current map as filename, and forgets that it was registered
    private void saveAndForget(String filename) throws Exception {
        service.onStartCommand(command("SAVE_CACHE", filename), 0, 1);
        AppHost.runStartedServices();
        // Dropping the registration makes a later load read the file from storage rather than
        // reuse the cache in memory.
        AudioCacheService.registerCache(filename, null);
        // Clearing the list makes later counts start at zero.
        broadcasts.clear();
    }

    @Test
    public void saveWritesTheFileOnceAndSkipsAnUnchangedCache() throws Exception {
        service.setItemState("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(command("SAVE_CACHE", "save.cache"), 0, 1);
        service.onStartCommand(command("SAVE_CACHE", "save.cache"), 0, 2);
        // Two saves of the same file queue only one started service.
        assertEquals(1, shadowApp.getAllStartedServices().size());
        AppHost.runStartedServices();

        assertTrue(AudioCacheLoader.load(app, "save.cache").contains("http://127.0.0.1/a.mp3"));
        // Both saves together give a single SAVED broadcast.
        assertEquals(1, broadcasts.size());
        assertEquals("save.cache", broadcasts.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.FILENAME"));

        service.setActiveFilename("save.cache", false);
        // Right after switching to the file just saved, a save asked only if the cache changed
        // starts no service.
        service.onStartCommand(command("SAVE_CACHE", null).putExtra("com.Taldabex.imut.myapp.extra.ONLY_IF_CHANGED", true), 0, 3);
        assertEquals(0, shadowApp.getAllStartedServices().size());
    }

    @Test
    public void switchingTheCurrentFileLoadsItOrReportsItMissing() throws Exception {
        service.setItemFlag("http://127.0.0.1/saved.mp3", true);
        saveAndForget("switch.cache");
        // The flag is cleared before loading, so isCached below can only be true if the file was
        // read back.
        service.setItemFlag("http://127.0.0.1/saved.mp3", false);

        service.setActiveFilename("switch.cache", true);
        service.setItemState("http://127.0.0.1/new.mp3", CacheItem.Status.QUEUED);
        AppHost.runStartedServices();

        assertEquals(LOADED, broadcasts.get(0).getAction());
        assertTrue(service.isCached("http://127.0.0.1/saved.mp3"));
        // The item added after the switch is still tracked once the load finishes.
        assertTrue(service.isTracked("http://127.0.0.1/new.mp3"));

        service.setActiveFilename("missing.cache", false);
        AppHost.runStartedServices();
        // A file that was never saved gives ERROR as the second broadcast.
        assertEquals(ERROR, broadcasts.get(1).getAction());
    }

    @Test
    public void loadCacheReloadsTheCurrentFile() throws Exception {
        service.setActiveFilename("reload.cache", false);
        // The load of the new current file, which does not exist yet, finishes before the save, so
        // its broadcast is cleared with the save's.
        AppHost.runStartedServices();
        service.setItemFlag("http://127.0.0.1/a.mp3", true);
        saveAndForget("reload.cache");
        service.setItemFlag("http://127.0.0.1/a.mp3", false);

        service.onStartCommand(command("LOAD_CACHE", null), 0, 2);
        AppHost.runStartedServices();

        assertEquals(LOADED, broadcasts.get(0).getAction());
        assertTrue(service.isCached("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void aLoadOfAnotherFileReportsItAndCanBeRepeated() throws Exception {
        service.setItemFlag("http://127.0.0.1/a.mp3", true);
        saveAndForget("other.cache");

        for (int startId = 1; startId <= 2; startId++) {
            service.onStartCommand(command("LOAD_CACHE", "other.cache"), 0, startId);
            AppHost.runStartedServices();
        }

        // Loading the same file twice gives two broadcasts, one for each load.
        assertEquals(2, broadcasts.size());
        assertEquals(LOADED, broadcasts.get(1).getAction());
        // The other file's cache is reached through getCache without becoming the current file.
        assertTrue(AudioCacheService.getCache("other.cache").isCached("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void mergingAnOldFileTakesItsItemsAndDeletesIt() throws Exception {
        service.setItemState("http://127.0.0.1/old.mp3", CacheItem.Status.READY);
        saveAndForget("old.cache");
        service.setActiveFilename("merge.cache", false);
        service.setItemState("http://127.0.0.1/current.mp3", CacheItem.Status.READY);
        AppHost.runStartedServices();
        broadcasts.clear();

        for (String filename : new String[]{"old.cache", "never-saved.cache"}) {
            AppHost.startService(new Intent(app, AudioCacheLoader.class)
                    .putExtra("com.Taldabex.imut.myapp.extra.FILENAME", filename)
                    .putExtra("com.Taldabex.imut.myapp.extra.MERGE_AND_DELETE", true));
            AppHost.runStartedServices();
            // After each run the preference notfound_ plus the file name is true, both for the
            // merged file and for the one that never existed.
            assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false));
        }

        assertTrue(service.isTracked("http://127.0.0.1/old.mp3"));
        assertTrue(service.isTracked("http://127.0.0.1/current.mp3"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        // The two merges together give a single broadcast, and it is LOADED.
        assertEquals(1, broadcasts.size());
        assertEquals(LOADED, broadcasts.get(0).getAction());
    }

    @Test
    public void aLoadAskedWhileSavingStartsWhenTheSaveEnds() throws Exception {
        service.setActiveFilename("pending.cache", false);
        AppHost.runStartedServices();
        broadcasts.clear();

        service.onStartCommand(command("SAVE_CACHE", null), 0, 1);
        service.onStartCommand(command("LOAD_CACHE", null), 0, 2);
        // A load asked while the save is pending starts no second service.
        assertEquals(1, shadowApp.getAllStartedServices().size());
        AppHost.runStartedServices();

        assertEquals(2, broadcasts.size());
        assertEquals(SAVED, broadcasts.get(0).getAction());
        // The load runs only after the save, so SAVED arrives before LOADED.
        assertEquals(LOADED, broadcasts.get(1).getAction());
    }
}
