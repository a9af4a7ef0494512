/*
 * Holds an immutable playlist and the two ways to fill one. PlaylistLoader copies a playlist for
 * save or reads a file into its own fields, and the Playlist(loader, context) constructor then
 * builds from those fields. PlaylistExpander collects tracks from parallel arrays, and build
 * copies them into a new Playlist. Both helpers keep a volatile state that another thread may set
 * to CANCELLED. Their track loops check that state before each track, so a cancel stops further
 * tracks but keeps those already added.
 */
package com.cydevia.laguviavallen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader reads and writes it as a JSON file in the app's private
 * files; PlaylistExpander builds it from arrays of track fields.
 */
public class Playlist {
    final String id;
    final String name;
    final String author;
    final String imageUrl;
    final String description;
    final String category;
    final List<AudioItem> tracks;

    private Playlist(final String id, final String name, final String author, final String imageUrl,
                     final String description, final String category, final List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.imageUrl = imageUrl;
        this.description = description;
        this.category = category;
        // Copying before wrapping means later additions to the loader's or expander's list never
        // show here, and no caller can change the tracks through this list.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        // Takes the loader's fields as they stand, so a load cancelled midway yields a playlist
        // holding only the tracks read before the cancel.
        this(loader.id, loader.name, loader.author, loader.imageUrl, loader.description, loader.category, loader.tracks);
    }

    /**
     * Reads a playlist file (load) or writes one (save). The state may be set to CANCELLED from
     * another thread; a load stops at the next track once it is.
     */
    static final class PlaylistLoader {
        /**
         * A load or save moves PENDING to RUNNING, then to DONE or FAILED; CANCELLED comes from
         * outside and is never replaced by DONE.
         */
        enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the track loop in
         * load.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved, in milliseconds.
         */
        long timestamp;
        private String id;
        private String name;
        private String author;
        private String imageUrl;
        private String description;
        private String category;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistLoader() {
        }

        /**
         * Copies a playlist's fields so that save can write them.
         */
        PlaylistLoader(final Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            author = playlist.author;
            imageUrl = playlist.imageUrl;
            description = playlist.description;
            category = playlist.category;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException, with state
         * FAILED, when it can't be read.
         */
        void load(final Context context, final String filename) throws IOException {
            // A load cancelled before it starts returns without opening the file, leaving the
            // state CANCELLED and every field unset.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            // The file is opened in the resource part of the try, so a missing file also reaches
            // the IOException branch below, because FileNotFoundException is an IOException, and
            // it too sets FAILED before the rethrow.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
                // Decoded as UTF-8, the charset save encodes with.
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Only timestamp and tracks are required: getLong and getJSONArray throw
                // JSONException when they are absent, which fails the load, while the other fields
                // fall back to null.
                timestamp = json.getLong("timestamp");
                // JSONObject.put with a null value removes the key, so save leaves out null
                // fields, and the null fallback here reads that absence back as null.
                id = json.optString("id", null);
                name = json.optString("name", null);
                author = json.optString("author", null);
                imageUrl = json.optString("imageUrl", null);
                description = json.optString("description", null);
                category = json.optString("category", null);
                final JSONArray jsonTracks = json.getJSONArray("tracks");
                // The cancel check runs before each track, so a cancel from another thread ends
                // the loop and the tracks already added remain.
                for (int i = 0; i < jsonTracks.length() && !isCancelled(); i++) {
                    final JSONObject track = jsonTracks.getJSONObject(i);
                    tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Only a load still RUNNING becomes DONE; one cancelled during the track loop stays
            // CANCELLED.
            if (state == LoadState.RUNNING) state = LoadState.DONE;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void save(final Context context, final String filename) throws IOException {
            // Save does not check for cancellation first and sets RUNNING whatever the state was.
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Kept in the field as well, so the caller can read the time that was written.
                timestamp = System.currentTimeMillis();
                final JSONArray jsonTracks = new JSONArray();
                for (AudioItem item : tracks) {
                    // Uses the same four keys that load reads back for each track.
                    jsonTracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
                        .put("name", name).put("author", author).put("imageUrl", imageUrl)
                        .put("description", description).put("category", category).put("tracks", jsonTracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.RUNNING) state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist from arrays of track fields, one track per file URL. Once cancelled it
     * adds no more tracks.
     */
    static final class PlaylistExpander {
        /**
         * Has no FAILED state: expanding only copies array entries and nothing in it reports a
         * failure.
         */
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        private final String id;
        private final String name;
        String author;
        String imageUrl;
        String description;
        String category;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addTracks(final String[] fileUrls, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING. Later calls append more tracks, and a
            // cancelled expander keeps its CANCELLED state.
            if (state == ExpandState.PENDING) state = ExpandState.RUNNING;
            // fileUrls sets the count, so titles, descriptions and trackTypes must be at least as
            // long or indexing them throws; with two URLs, entries 0 and 1 of each array are read.
            for (int i = 0; i < fileUrls.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(fileUrls[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            // Building after a cancel still returns a playlist of the tracks added before it, and
            // the state stays CANCELLED.
            if (state == ExpandState.RUNNING) state = ExpandState.DONE;
            return new Playlist(id, name, author, imageUrl, description, category, tracks);
        }

        void cancel() {
            // The state field is volatile, so a cancel from another thread stops a running
            // addTracks loop before its next track.
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
