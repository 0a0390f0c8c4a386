/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a toast with duration 1
 * (Toast.LENGTH_LONG).
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio306833$19
  implements Runnable
{
  final Audio306833 activity;

  Audio306833$19(Audio306833 paramAudio306833)
  {
    this.activity = paramAudio306833;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
