/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying track
 * info could not be fetched.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio306511$19
  implements Runnable
{
  final Audio306511 this$0;
  
  Audio306511$19(Audio306511 audio) {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
