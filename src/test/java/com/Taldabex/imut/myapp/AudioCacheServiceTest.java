/*
 * Tests AudioCacheService in Robolectric, both through a bound client and through start intents.
 * AppHost.newApp resets the app before each test, and AppHost.record collects every later local
 * broadcast with the given actions into a list. The tests check which status changes are
 * broadcast, that a DELETE intent removes only files of cached items, and that filling the cache
 * past its default size evicts the oldest item and deletes its file.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://127.0.0.1/track.mp3";

    @Before
    public void setUp() {
        AppHost.newApp();
    }

    /**
     * Gives the item a key so that getItemPath resolves to a concrete file, then creates that
     * file; accepting an existing file lets a file left over from an earlier run still pass.
     */
    private static File cachedFile(AudioCacheService service, String url, String key) throws Exception {
        service.cache.setKey(url, key);
        File file = new File(service.getItemPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() || file.exists());
        return file;
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        List<Intent> changes = AppHost.record("com.Taldabex.imut.myapp.AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        CacheStatusProvider provider = service;

        service.updateItem(URL, 1000, CacheItem.Status.QUEUED);
        service.setItemSize(URL, 2000);
        service.setItemFlag(URL, true);
        service.setItemState(URL, CacheItem.Status.DOWNLOADED);
        // Runs pending main-looper work, such as broadcast delivery, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(provider.isTracked(URL));
        assertTrue(provider.isCached(URL));
        assertEquals(2000, provider.getItem(URL).size);
        assertEquals(CacheItem.Status.DOWNLOADED, provider.getItem(URL).status);
        assertFalse(provider.isTracked("http://127.0.0.1/other.mp3"));
        // An untracked URL yields an item with an empty url rather than null.
        assertEquals("", provider.getItem("http://127.0.0.1/other.mp3").url);
        // Only two broadcasts arrive, QUEUED and then DOWNLOADED, so setItemSize and setItemFlag
        // change the item without sending a status broadcast.
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.STATUS"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra("com.Taldabex.imut.myapp.extra.STATUS"));
        assertEquals(URL, changes.get(1).getStringExtra("com.Taldabex.imut.myapp.extra.FILE"));
    }

    @Test
    public void deleteIntentDeletesOnlyACachedFile() throws Exception {
        List<Intent> deleted = AppHost.record("com.Taldabex.imut.myapp.AudioCache.broadcast.DELETED");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = cachedFile(service, URL, "delete-test");
        service.setItemFlag(URL, true);
        // This second file has the same kind of path but no cached flag, so a DELETE for it must
        // leave the file in place.
        File notCached = cachedFile(service, "http://127.0.0.1/not-cached.mp3", "delete-test-not-cached");

        Intent intent = new Intent("com.Taldabex.imut.myapp.AudioCache.action.DELETE");
        // putExtra changes and returns the same Intent object, so the second call replaces the URL
        // in it.
        service.onStartCommand(intent.putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", "http://127.0.0.1/not-cached.mp3"), 0, 1);
        service.onStartCommand(intent.putExtra("com.Taldabex.imut.myapp.extra.FROM_URI", URL), 0, 2);
        AppHost.runStartedServices();

        assertFalse(file.exists());
        assertTrue(notCached.exists());
        assertEquals(1, deleted.size());
        assertEquals(URL, deleted.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.TO_PATH"));
        // After deletion the item stays tracked with status READY but no longer counts as cached.
        assertEquals(CacheItem.Status.READY, service.getItem(URL).status);
        assertFalse(service.isCached(URL));
    }

    @Test
    public void oldestItemIsEvictedPastCapacity() throws Exception {
        List<Intent> deleted = AppHost.record("com.Taldabex.imut.myapp.AudioCache.broadcast.DELETED");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = cachedFile(service, URL, "evict-test");

        // URL was added first, so defaultCacheSize new items make the cache one item over its size
        // and evict URL.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemState("http://127.0.0.1/" + i, CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isTracked(URL));
        assertEquals(1, deleted.size());
        assertEquals(URL, deleted.get(0).getStringExtra("com.Taldabex.imut.myapp.extra.FROM_URI"));
    }
}
