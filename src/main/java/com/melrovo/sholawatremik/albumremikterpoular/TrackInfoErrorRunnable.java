/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info message; the 1 is
 * Toast.LENGTH_LONG.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio327228 owner;

    TrackInfoErrorRunnable(Audio327228 audio327228) {
        this.owner = audio327228;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
