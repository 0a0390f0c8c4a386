/*
 * Removes dialog 3 from Audio327202 and shows the unable_to_get_track_info text as a toast.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio327202$19
  implements Runnable
{
  final Audio327202 this$0;
  
  Audio327202$19(Audio327202 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
