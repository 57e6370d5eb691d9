/*
 * Holds in a volatile static field the playlist that PlaylistManager handed over last, after a
 * load or an expand, so the latest write shows on every thread.
 */
package com.Taldabex.imut.myapp;

/**
 * Stand-in for the audio player of the larger app, which is not part of this code: it only keeps
 * the playlist that the playlist service hands it as the one to play. It has no playback engine.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
