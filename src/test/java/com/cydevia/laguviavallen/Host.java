/*
 * Lets tests drive started services under Robolectric. The constructor clears the local broadcast
 * manager singleton. runStartedServices then takes the application's recorded startService intents
 * one at a time, and run sends each to either a short-lived IntentService or a plain service that
 * is kept. The main looper is flushed before the loop and after each service, so broadcasts posted
 * by one service reach receivers before the next service runs. Plain services are stored by class
 * name in running, which service reads back.
 */
package com.cydevia.laguviavallen;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part under Robolectric, which only records startService calls: runs each
 * started service as Android would and lets the main thread's messages (local broadcasts among
 * them) through. Started services stay created, as Android keeps them.
 */
final class Host {
    /**
     * Keyed by class name, so a second start of the same plain service reuses its controller and
     * gets startCommand without another create.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all plain-service starts: the first start gets id 1, the next 2, whichever service
     * it is.
     */
    private int startId;

    /**
     * Create it before the app registers a receiver: the app starts as a new process would, without
     * the broadcast manager (and its receivers) that an earlier test in this JVM left behind.
     */
    Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started services until none is left to run.
     */
    void runStartedServices() throws ClassNotFoundException {
        // Flushing first delivers what the test posted before the loop; flushing after each
        // service lets any services it started be recorded before the next poll.
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            run(intent);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void run(final Intent intent) throws ClassNotFoundException {
        // Needs an explicit component: an intent built without one has a null getComponent and
        // fails here.
        final Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // An IntentService handles the intent and stops once its queue is empty.
            Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent)
                    .create().handleIntent().destroy();
        } else {
            ServiceController<? extends Service> controller = running.get(serviceClass.getName());
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) serviceClass, intent).create();
                running.put(serviceClass.getName(), controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> serviceClass) {
        // Throws NullPointerException for a class never started as a plain service, IntentServices
        // included, since run never keeps those.
        return (T) running.get(serviceClass.getName()).get();
    }
}
