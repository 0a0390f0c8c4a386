/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio306516$19
    implements Runnable
{

    Audio306516$19(Audio306516 audio306516)
    {
        owner = audio306516;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio306516 owner;
}
