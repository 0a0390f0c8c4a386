/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's track fields as they were.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio306498$19 implements Runnable {
    final Audio306498 activity;

    Audio306498$19(final Audio306498 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
