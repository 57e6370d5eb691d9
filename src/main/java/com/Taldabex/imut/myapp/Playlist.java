/*
 * Holds a playlist's details and an ordered list of immutable tracks. PlaylistFileStore reads the
 * JSON file into a new Playlist and a timestamp, or writes a given playlist with the current time;
 * the public constructor then copies a Playlist out of a loaded store. PlaylistExpander starts
 * from an id and a source, appends tracks from parallel arrays, and build sets the details. Both
 * helpers keep a volatile state that another thread may set to CANCELLED, and they check it while
 * they work.
 */
package com.Taldabex.imut.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFileStore loads and saves it as JSON in a file of the app's
 * files folder; PlaylistExpander builds it anew with the tracks of string array resources.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id = "";
    public String source = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String genre = "";
    /**
     * The reference is final but the list is mutable; load and addTracks append to it.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only the store and the expander create empty playlists, and they fill them before returning
     * them.
     */
    private Playlist() {
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(PlaylistFileStore store, Context context) {
        // The store must have loaded: before that its playlist is null, and reading id throws
        // NullPointerException. The track list is new, but the Track objects are shared.
        Playlist loaded = store.playlist;
        id = loaded.id;
        source = loaded.source;
        title = loaded.title;
        author = loaded.author;
        description = loaded.description;
        genre = loaded.genre;
        tracks.addAll(loaded.tracks);
    }

    public static class PlaylistFileStore {

        public enum LoadState {
            PENDING,
            RUNNING,
            LOADED,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile because other threads write CANCELLED to stop a load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        /**
         * The constructor used for saving. A store made with the empty constructor has no playlist
         * until a load succeeds.
         */
        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Stops early once cancelled; a file that holds no playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            StringBuilder text = new StringBuilder();
            // The file is opened before the state moves, so a missing file throws
            // FileNotFoundException with the state still PENDING. Only PENDING becomes RUNNING, so
            // a store cancelled beforehand stays CANCELLED.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                if (state == LoadState.PENDING) {
                    state = LoadState.RUNNING;
                }
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (isCancelled()) {
                        // Returning here leaves the playlist and the timestamp as they were.
                        return;
                    }
                    text.append(line).append('\n');
                }
            }

            try {
                // The lines were joined with newlines, which JSON accepts as whitespace. Any
                // missing key or wrong type throws JSONException and sets FAILED.
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.source = json.getString("source");
                loaded.title = json.getString("title");
                loaded.author = json.getString("author");
                loaded.description = json.getString("description");
                loaded.genre = json.getString("genre");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                // The fields go into a local Playlist first, so a parse that fails partway never
                // replaces the stored playlist.
                playlist = loaded;
                // A cancel during parsing keeps CANCELLED, even though the playlist was stored.
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // The timestamp changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                // playlist must already be set, through the PlaylistFileStore(Playlist)
                // constructor or a successful load; otherwise this throws NullPointerException.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("source", playlist.source)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("genre", playlist.genre)
                        .put("tracks", tracks).put("timestamp", timestamp);
                try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    // The whole object goes out as one line; load reads it back line by line and
                    // joins the lines.
                    out.write(json.toString());
                }
            } catch (JSONException e) {
                // Wrapping the JSONException means callers see only IOException.
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            BUILT,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public String title = "";
        public String author = "";
        public String description = "";
        public String genre = "";
        /**
         * Every addTracks call appends to this one playlist, and build returns this object itself
         * rather than a copy.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String source) {
            playlist.id = id;
            playlist.source = source;
        }

        /**
         * Adds a track for each file, with the title, description and track type of the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING becomes RUNNING; a cancelled expander keeps CANCELLED, and the loop
            // below adds nothing.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // The other arrays must be at least as long as files: with 3 files and 2 titles, i = 2
            // throws ArrayIndexOutOfBoundsException. Longer arrays are read only up to
            // files.length.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            // Tracks added before a cancel stay in the object, but no playlist is returned.
            if (isCancelled()) {
                return null;
            }
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            state = ExpandState.BUILT;
            return playlist;
        }

        public void cancel() {
            // Sets CANCELLED from any state, BUILT included.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
