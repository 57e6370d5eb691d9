/*
 * Tests Playlist.PlaylistFileStore, which saves a Playlist to a named file in the app's files
 * folder and loads it back with the time it was saved. A playlist built with PlaylistExpander must
 * come back with its fields and tracks intact. JSON that is not a playlist must leave the store
 * FAILED, and a store already CANCELLED must stay CANCELLED when load is called.
 */
package com.Taldabex.imut.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void roundTripKeepsThePlaylistAndTheTimeItWasSaved() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "source");
        expander.author = "Author";
        expander.genre = "Genre";
        // The four arrays run in parallel, one entry per track: file, title, description and track
        // type.
        Playlist playlist = expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"The A", "The B"}, new String[]{"audio", "stream"}).build();
        long before = System.currentTimeMillis();
        Playlist.PlaylistFileStore saved = new Playlist.PlaylistFileStore(playlist);
        saved.save(app, "round.json");

        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(app, "round.json");
        Playlist loaded = new Playlist(store, app);

        // The loaded timestamp equals the saved one and is no earlier than the moment before the
        // store was built, so load restores the saved time instead of taking the load time.
        assertTrue(store.timestamp >= before && store.timestamp == saved.timestamp);
        assertEquals("id source Author Genre", loaded.id + " " + loaded.source + " " + loaded.author + " " + loaded.genre);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(1);
        assertEquals("b.mp3 B The B stream", track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void contentThatIsNoPlaylistFailsAndACancelledLoadStops() throws Exception {
        // Valid JSON holding only an id is not enough to count as a playlist.
        Files.write(app.getFileStreamPath("other.json").toPath(), "{\"id\": \"x\"}".getBytes());
        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(app, "other.json");
        assertEquals(Playlist.PlaylistFileStore.LoadState.FAILED, store.state);

        store = new Playlist.PlaylistFileStore();
        // Setting CANCELLED before load stands for a cancel that arrives first; load must stop and
        // leave the state unchanged.
        store.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        store.load(app, "other.json");
        assertEquals(Playlist.PlaylistFileStore.LoadState.CANCELLED, store.state);
    }
}
