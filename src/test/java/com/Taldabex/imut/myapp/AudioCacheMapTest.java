/*
 * Tests AudioCacheMap, a capacity-bounded map from URLs to cache items that evicts the least
 * recently used item and reports each eviction to an optional EvictionListener. The first test
 * builds a three-item map and traces which items go and whether their files are removed. The
 * others check that merge keeps this map's own entries, that createKey is stable per URL, and that
 * write followed by read keeps both the items and their use order.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {

    @Test
    public void evictsTheLeastRecentlyUsedItemAndTellsWhetherItsFileIsGone() throws Exception {
        final List<String> evicted = new ArrayList<>();
        // Each eviction is recorded as "url flag", so the whole eviction history can be compared
        // as one string.
        AudioCacheMap map = new AudioCacheMap(3, new AudioCacheMap.EvictionListener() {
            @Override
            public void onEvicted(String url, String path, boolean path_deleted) {
                evicted.add(url + " " + path_deleted);
            }
        });
        map.setKey("a", "map-test-a");
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setKey("b", "map-test-b");
        // A folder with a file in it can't be deleted
        File folder = new File(map.getPath("b"));
        // Creating a child inside the path of b makes it a non-empty folder, which File.delete
        // cannot remove, so b's eviction must report false.
        new File(folder, "inside").mkdirs();
        map.setStatus("c", CacheItem.Status.READY);

        // Reading a counts as a use, so the order from oldest becomes b, c, a, and b and c are
        // evicted before a.
        map.getItem("a");
        // The map now holds four items against a capacity of 3, so the oldest, b, is evicted;
        // adding e then evicts c.
        map.setStatus("d", CacheItem.Status.READY);
        map.setStatus("e", CacheItem.Status.READY);
        // c never had a file, yet it reports true: the flag tells whether the file is gone
        // afterwards, not whether a delete happened.
        assertEquals("[b false, c true]", evicted.toString());
        assertTrue(file.exists());

        map.setStatus("f", CacheItem.Status.READY);
        assertEquals("[b false, c true, a true]", evicted.toString());
        assertFalse(file.exists());
    }

    @Test
    public void mergeTakesOnlyTheItemsThisMapLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSize("a", 1);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setSize("a", 2);
        other.setDownloaded("b", true);

        // Both maps hold a, so merge keeps this map's size 1 rather than the other map's 2, and
        // only adds b.
        map.merge(other);

        assertEquals(1, map.getItem("a").size);
        assertTrue(map.isCached("b"));
    }

    @Test
    public void createKeyIsTheSameForAUrlAndDiffersBetweenUrls() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        assertEquals(map.createKey("http://127.0.0.1/a.mp3"), map.createKey("http://127.0.0.1/a.mp3"));
        assertNotEquals(map.createKey("http://127.0.0.1/a.mp3"), map.createKey("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void roundTripThroughAStreamKeepsItemsAndOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setKey("a", "key-a");
        map.update("a", 100, CacheItem.Status.DOWNLOADED);
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("key-a", read.getKey("a"));
        assertEquals(100, read.getItem("a").size);
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("a").status);
        assertTrue(read.isCached("a"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("b").status);
        assertFalse(read.isCached("b"));

        // The least recently used item is still the first to go
        final List<String> evicted = new ArrayList<>();
        // A capacity of 2 exactly fits the two items read back, so the next new item forces one
        // eviction, and it must be a if the stream kept a as the older item.
        AudioCacheMap full = new AudioCacheMap(2, new AudioCacheMap.EvictionListener() {
            @Override
            public void onEvicted(String url, String path, boolean path_deleted) {
                evicted.add(url);
            }
        });
        full.read(new ByteArrayInputStream(out.toByteArray()));
        full.setStatus("c", CacheItem.Status.READY);
        assertEquals("[a]", evicted.toString());
    }
}
