/*
 * Fills the track-info fields of an Audio367665 from a TrackInfo callback result and the
 * AudioItem, refreshes its list, then removes dialog 3 and shows dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio367665$17
  implements TrackInfoCallback
{

  Audio367665$17(Audio367665 audio, AudioItem audioitem)
  {
    activity = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.resetTrackBlink();
    activity.trackInfoTitle = item.title;
    // A null result clears artist, album and year to empty strings, while title and description
    // always come from the item.
    if(trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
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
