package com.cydevia.laguviavallen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the app-private cache file FILENAME into a new AudioCacheMap and
 * registers it under that name. Reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED as a local
 * broadcast with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.cydevia.laguviavallen.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.cydevia.laguviavallen.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.laguviavallen.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        try (InputStream in = openFileInput(filename)) {
            cache.readFrom(in);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled) {
            result = "CANCELLED";
        } else if ("LOADED".equals(result)) {
            AudioCacheService.registerCache(filename, cache);
        }
        final Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
