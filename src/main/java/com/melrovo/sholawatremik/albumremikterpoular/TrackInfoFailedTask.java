/*
 * Closes dialog 3 on the owner and shows a toast saying track info could not be fetched.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
  final Audio306513 owner;
  TrackInfoFailedTask(Audio306513 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
