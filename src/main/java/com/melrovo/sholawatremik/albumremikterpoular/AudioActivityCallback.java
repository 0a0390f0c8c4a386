/*
 * Callback for a RemoteInfoTask request about one AudioItem: a result is passed with the item to
 * the owning AudioActivity, and an error may store the received HTML on it.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class AudioActivityCallback implements RemoteInfoTask.Callback
{
  final AudioActivity owner;
  final AudioItem item;

  AudioActivityCallback(AudioActivity activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    AudioActivity.access$3300(this.owner, this.item, stats);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the received text
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }
}
