/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.cydevia.laguviavallen;

import android.widget.Toast;

final class Audio495800ToastRunnable implements Runnable {
    final Audio495800 owner;

    Audio495800ToastRunnable(final Audio495800 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
