/*
 * Fills Audio327202's track-info fields for one audio item when track info arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from the result, or are blank when it is null.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio327202$17
  implements TrackInfoCallback
{
  final Audio327202 this$0;
  final AudioItem val$item;
  
  Audio327202$17(Audio327202 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio327202.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The Shoutcast field is cleared whatever the result contains.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio327202.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio327202.access$5500(this$0);
    this$0.showDialog(2);
  }
}
