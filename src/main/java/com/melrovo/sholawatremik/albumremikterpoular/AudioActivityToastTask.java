/*
 * Runnable that removes dialog 3 on the owning AudioActivity and shows the
 * unable_to_get_track_info string as a toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class AudioActivityToastTask
  implements Runnable
{
  final AudioActivity owner;

  AudioActivityToastTask(AudioActivity activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);

    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
