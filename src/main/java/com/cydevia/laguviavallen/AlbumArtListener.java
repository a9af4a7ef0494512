/*
 * Callback through which AlbumArt.Reader delivers tags on the main thread.
 */
package com.cydevia.laguviavallen;

/**
 * Gets the tags read from an audio file, or null when the file could not be read.
 */
interface AlbumArtListener {
    void onAlbumArt(AlbumArt albumArt);
}
