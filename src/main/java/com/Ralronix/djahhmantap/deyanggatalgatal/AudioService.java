/*
 * playlist is volatile, so a playlist set on a service's worker thread is visible to the threads
 * that play from it. Each hook replaces it, and the last call wins.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

/**
 * The playback side's hooks for playlist changes: it keeps the playlist that the playlist
 * managers last loaded or expanded, for playback to play from.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
