package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * Receives remote info for one fixed item. Stats are passed on together with that item, and only
 * some error codes are kept.
 */
final class Audio306511$16
  implements RemoteInfoTask.Callback
{
  final Audio306511 this$0;
  final AudioItem val$item;
  
  Audio306511$16(Audio306511 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onStats(ListenerStats stats)
  {
    // The item captured at construction is passed along, so the stats stay tied to the item the
    // request was made for.
    Audio306511.access$3300(this$0, val$item, stats);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // only codes -3 and -1 keep the message
    if (code != -3 && code != -1) {
      return;
    }
    this$0.infoErrorMessage = message;
  }
}
