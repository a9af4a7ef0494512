/*
 * Base of the cache worker services: it gets the local broadcast manager ready and, for foreground
 * workers, posts the notification in onCreate. onDestroy sets cancelled, which onHandleIntent
 * implementations check to report CANCELLED or stop early. broadcast sends local intents tagged
 * CATEGORY_DEFAULT.
 */
package com.cydevia.laguviavallen;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The common part of AudioCacheService's worker services: an IntentService that handles one
 * intent at a time on its worker thread and reports results as local broadcasts. Once destroyed
 * it counts as cancelled, and a result still to come is reported as CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Written on the main thread in onDestroy and read on the worker thread; volatile makes the
     * write visible there.
     */
    volatile boolean cancelled;

    /**
     * True for a worker started with startForegroundService, which must enter the foreground at
     * once.
     */
    private final boolean foreground;

    /**
     * Set in onCreate, so broadcast can only be used after that.
     */
    private LocalBroadcastManager localBroadcastManager;

    AudioCacheWorker(final String name, final boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (foreground) {
            // All foreground workers share this notification id and the "audio_cache" channel.
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so an intent still being handled sees the flag at its next
        // check.
        cancelled = true;
        super.onDestroy();
    }

    final void broadcast(final String action, final Bundle extras) {
        final Intent intent = new Intent(action);
        // IntentFilter matching requires every category of the intent, so a receiver's filter must
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        localBroadcastManager.sendBroadcast(intent);
    }
}
