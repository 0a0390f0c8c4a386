/*
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio306497$19 implements Runnable {
    final Audio306497 audio;

    Audio306497$19(Audio306497 that) {
        this.audio = that;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
