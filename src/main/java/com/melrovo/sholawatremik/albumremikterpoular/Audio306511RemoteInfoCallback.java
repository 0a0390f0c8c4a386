package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * Receives remote info for one fixed item. Stats are passed on together with that item, and only
 * a page that is no status line is kept.
 */
final class Audio306511RemoteInfoCallback
  implements MetadataTask.MetadataCallback
{
  final Audio306511 activity;
  final AudioItem item;
  
  Audio306511RemoteInfoCallback(Audio306511 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void metadataTaskResults(MetadataResult stats)
  {
    onError(stats.getBadHtml());
    // The item captured at construction is passed along, so the stats stay tied to the item the
    // request was made for.
    activity.showTrackInfo(item, stats.getParsedResult());
  }
  
  private void onError(String message)
  {
    // only a page that is no status line keeps the message
    if (message == null) {
      return;
    }
    activity.lastBad7Html = message;
  }
}
