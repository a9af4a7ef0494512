/*
 * Loads a saved cache index in the background and publishes it. It reads the named private file
 * into a fresh AudioCacheMap and registers that map with AudioCacheService only when reading
 * succeeded and the worker wasn't cancelled. Every outcome is broadcast with the file name and the
 * merge flag.
 */
package com.cydevia.laguviavallen;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the app-private cache file FILENAME into a new AudioCacheMap and
 * registers it under that name. Reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED as a local
 * broadcast with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String BROADCAST_PREFIX = "com.cydevia.laguviavallen.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.cydevia.laguviavallen.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.laguviavallen.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A fresh map, so a failed or partial read never touches a registered cache. It holds at
        // most the default cache size. If the file has more lines, the earliest ones are evicted
        // while reading and their files deleted. For example, with size 3 and a five-line file,
        // the first two items are dropped.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        // FileNotFoundException must be caught before its superclass IOException. A malformed line
        // also surfaces as an IOException and gives ERROR.
        try (InputStream in = openFileInput(filename)) {
            cache.readFrom(in);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Checked after reading, so cancellation overrides even a successful load, and a cancelled
        // load is never registered.
        if (cancelled) {
            result = "CANCELLED";
        } else if ("LOADED".equals(result)) {
            AudioCacheService.registerCache(filename, cache);
        }
        final Bundle extras = new Bundle();
        extras.putString(EXTRA_FILENAME, filename);
        // Passed through unchanged for the receiver's use; it defaults to false when the request
        // lacked it.
        extras.putBoolean(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcast(BROADCAST_PREFIX + result, extras);
    }
}
