/*
 * Dialog listener for the activity: a parsed result is passed with the stored activity and item to
 * access$3300, and an error message is kept in lastError only for codes -3 and -1.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306833$16
  implements LiveStreamInfoTask.DialogListener
{
  final Audio306833 activity;
  final AudioItem item;

  Audio306833$16(Audio306833 paramAudio306833, AudioItem paramAudioItem)
  {
    this.activity = paramAudio306833;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ParsedResult paramParsedResult)
  {
    Audio306833.access$3300(this.activity, this.item, paramParsedResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // -3 and -1 drop out of the switch to the assignment, while -2 and every other code return
    // first.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastError = paramString;
  }
}
