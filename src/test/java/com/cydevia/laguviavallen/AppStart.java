/*
 * Starts Audio495800 under Robolectric, runs the services it started and prints each entry of its
 * list, as a program of its own run through JUnit.
 */
package com.cydevia.laguviavallen;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in Robolectric, its host here (kept out of the test run): launches Audio495800,
 * runs the services that it starts and prints the track titles that the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Runs the one test with JUnitCore, prints each failure's trace, and exits with 0 only when
     * all passed.
     */
    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final Audio495800 activity = Robolectric.buildActivity(Audio495800.class).setup().get();
        // The services run before the list is read, so their results can reach it.
        host.runStartedServices();
        // The list is the first child of the activity's content view.
        final ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) System.out.println(list.getItemAtPosition(i));
    }
}
