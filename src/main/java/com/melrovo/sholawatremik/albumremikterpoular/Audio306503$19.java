/*
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying the track info could not
 * be obtained.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio306503$19
implements Runnable
{
  final Audio306503 this$0;
  
  Audio306503$19(Audio306503 activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
