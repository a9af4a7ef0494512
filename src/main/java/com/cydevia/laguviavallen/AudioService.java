/*
 * Holds the last loaded or expanded playlist in a volatile static field, so any thread reads the
 * latest one set.
 */
package com.cydevia.laguviavallen;

/**
 * Keeps the playlist that the app plays. There is no player in this code.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
