/*
 * Immutable result of one status-page fetch. TrackInfoFetcher leaves artist empty when the song
 * line has no " - " separator.
 */
package com.cydevia.laguviavallen;

/**
 * What a stream server says it is playing: the song's artist and title, and a shoutcast line with
 * the listeners and the bitrate.
 */
final class TrackInfo {
    final String artist;
    final String title;
    final String shoutcast;

    TrackInfo(final String artist, final String title, final String shoutcast) {
        this.artist = artist;
        this.title = title;
        this.shoutcast = shoutcast;
    }
}
