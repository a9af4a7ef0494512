/*
 * Reads a media source's artist, album and year tags off the main thread and hands them to an
 * AlbumArtListener on the main thread. A Reader is built with its listener, then executed with one
 * path or URL. Any runtime failure while reading comes back as null.
 */
package com.cydevia.laguviavallen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio file: artist, album and year.
 */
final class AlbumArt {
    final String artist;
    final String album;
    final String year;

    AlbumArt(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file or URL given to execute in the background, and hands them to the
     * listener on the main thread: null when the file can't be read.
     */
    static final class Reader extends AsyncTask<String, Void, AlbumArt> {
        private final AlbumArtListener listener;

        Reader(final AlbumArtListener listener) {
            this.listener = listener;
        }

        @Override
        protected AlbumArt doInBackground(final String... urls) {
            // A new retriever for each run, released in the finally block whether reading
            // succeeded or not.
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first argument to execute is read. The header map is empty, so no extra
                // request headers are sent.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                // extractMetadata gives null for a tag the source lacks, so any of the three
                // fields may be null.
                return new AlbumArt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                // setDataSource throws unchecked exceptions for unreadable sources; the listener
                // then gets null instead of a crash.
                return null;
            } finally {
                try {
                    // Runs even after the return above, so the retriever is released on both
                    // paths; its IOException is only printed.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(final AlbumArt albumArt) {
            // Runs on the main thread; the listener is called for failures too, with null.
            listener.onAlbumArt(albumArt);
        }
    }
}
