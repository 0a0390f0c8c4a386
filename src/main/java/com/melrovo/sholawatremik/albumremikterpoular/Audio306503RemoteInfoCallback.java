package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306503RemoteInfoCallback
implements MetadataTask.MetadataCallback
{
  final Audio306503 activity;
  final AudioItem item;
  
  Audio306503RemoteInfoCallback(Audio306503 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void metadataTaskResults(MetadataResult stats)
  {
    onError(stats.getBadHtml());
    this.activity.showTrackInfo(this.item, stats.getParsedResult());
  }
  
  private void onError(String html)
  {
    // Only a page that is no status line keeps the returned HTML; every other error is ignored.
    if (html == null) {
      return;
    }
    this.activity.lastBadHtml = html;
  }
}
