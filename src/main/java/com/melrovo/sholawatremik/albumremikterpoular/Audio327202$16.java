/*
 * Callback for a live-stream info lookup on one audio item: a parsed result is passed to
 * Audio327202 together with that item, and some error codes keep the returned HTML.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio327202$16
  implements LiveStreamInfoTask.DialogListener
{
  final Audio327202 this$0;
  final AudioItem val$item;
  
  Audio327202$16(Audio327202 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onParsed(ParsedResult result)
  {
    Audio327202.access$3300(this$0, val$item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the previous
    // value.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this$0.lastBadHtml = html;
  }
}
