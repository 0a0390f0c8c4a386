package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306503$16
implements MetadataTask.MetadataCallback
{
  final Audio306503 this$0;
  final AudioItem item;
  
  Audio306503$16(Audio306503 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void metadataTaskResults(MetadataResult stats)
  {
    onError(stats.getBadHtml());
    this.this$0.showTrackInfo(this.item, stats.getParsedResult());
  }
  
  private void onError(String html)
  {
    // Only a page that is no status line keeps the returned HTML; every other error is ignored.
    if (html == null) {
      return;
    }
    this.this$0.lastBadHtml = html;
  }
}
