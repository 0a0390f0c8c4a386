package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306503$16
implements RemoteInfoTask.Callback
{
  final Audio306503 this$0;
  final AudioItem item;
  
  Audio306503$16(Audio306503 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onStatsLoaded(ListenerStats stats)
  {
    this.this$0.showTrackInfo(this.item, stats);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML; every other error is ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.this$0.lastBadHtml = html;
  }
}
