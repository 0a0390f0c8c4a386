/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio372481$19 implements Runnable {
    final Audio372481 audio;

    Audio372481$19(final Audio372481 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
