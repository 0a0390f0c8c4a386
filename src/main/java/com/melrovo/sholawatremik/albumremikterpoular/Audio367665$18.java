/*
 * Runnable that sets the same Audio367665 track-info fields as the TrackInfo callback does, but
 * with empty artist, album and year, so only the item's title and description appear when dialog 2
 * opens.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio367665$18
  implements Runnable
{

  Audio367665$18(Audio367665 audio, AudioItem audioitem)
  {
    activity = audio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackBlink();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshAdapter();
    activity.showingTrackInfo = true;
    activity.showRefreshItem();
    activity.showDialog(2);
  }

  final Audio367665 activity;
  final AudioItem item;
}
