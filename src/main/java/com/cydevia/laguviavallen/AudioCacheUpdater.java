package com.cydevia.laguviavallen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground IntentService that records a finished download in a cache other than the current
 * one: KEY becomes downloaded at PATH in the cache AUDIO_CACHE_FILENAME, and that cache's file is
 * written. Reports SAVED, ERROR or CANCELLED as a local broadcast with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.cydevia.laguviavallen.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.cydevia.laguviavallen.extra.";

    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the item goes into a new map.
                }
            }
            cache.setItemPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (cancelled) result = "CANCELLED";
        final Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
