/*
 * Keeps only a static reference to the playlist last passed in by PlaylistManager after a load or
 * expand; volatile so other threads see the latest one.
 */
package com.torvalin.djrelademicinta;

/**
 * Stand-in for the app's player service, which is not part of this project: it only keeps the
 * playlist it was last handed as the one to play. No playback engine.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
