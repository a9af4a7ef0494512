/*
 * Marks a key as downloaded in a named cache and persists that cache. It uses the registered map
 * when there is one, or else rebuilds a map from the file, where a missing file gives an empty
 * map. It then sets the path, flag and status and rewrites the whole file. The original extras
 * come back in the broadcast.
 */
package com.cydevia.laguviavallen;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground IntentService that records a finished download in a cache other than the current
 * one: KEY becomes downloaded at PATH in the cache AUDIO_CACHE_FILENAME, and that cache's file is
 * written. Reports SAVED, ERROR or CANCELLED as a local broadcast with the intent's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String BROADCAST_PREFIX = "com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.cydevia.laguviavallen.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.cydevia.laguviavallen.extra.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Other actions are ignored without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            // A registered map is updated in place, so memory and file stay alike; its
            // synchronized setters serialise with other threads.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    // A malformed file throws IOException, so the result is ERROR and nothing is
                    // written.
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the item goes into a new map.
                }
            }
            cache.setItemPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cache.setItemFlag(key, true);
            // Status is set last, so a status listener is told only after the path and flag are in
            // place. A map read from the file has no listener.
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // Rewrites the whole index, not just the one line.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (cancelled) result = "CANCELLED";
        // The request's own extras, so a receiver can match KEY and PATH to its request.
        broadcast(BROADCAST_PREFIX + result, intent.getExtras());
    }
}
