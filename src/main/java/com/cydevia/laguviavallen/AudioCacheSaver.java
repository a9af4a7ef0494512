/*
 * Writes a registered cache index to its private file on a foreground worker. It looks up the map
 * by file name, writes it under the map's lock, and broadcasts SAVED, ERROR or CANCELLED with the
 * file name.
 */
package com.cydevia.laguviavallen;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground IntentService that writes the AudioCacheMap registered under FILENAME to the
 * app-private file of that name, and reports SAVED, ERROR or CANCELLED as a local broadcast.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String BROADCAST_PREFIX = "com.cydevia.laguviavallen.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.cydevia.laguviavallen.extra.FILENAME";

    public AudioCacheSaver() {
        // true: this worker enters the foreground in onCreate.
        super(AudioCacheSaver.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // No map is registered under this name, so the result is ERROR and the file is left
        // untouched.
        if (cache != null) {
            // MODE_PRIVATE replaces the earlier contents of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cancellation overrides the result even when the file was already written.
        if (cancelled) result = "CANCELLED";
        final Bundle extras = new Bundle();
        extras.putString(EXTRA_FILENAME, filename);
        broadcast(BROADCAST_PREFIX + result, extras);
    }
}
