/*
 * Track-info callback: removes dialog 3, calls the activity's accessors, fills its track fields
 * from the stored item and the given info, marks showingTrackInfo and shows dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306833$17
  implements TrackInfoCallback
{
  final Audio306833 activity;
  final AudioItem item;

  Audio306833$17(Audio306833 paramAudio306833, AudioItem paramAudioItem)
  {
    this.activity = paramAudio306833;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio306833.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null info sets artist, album and year to empty strings rather than null; shoutcast is
    // always cleared.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio306833.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio306833.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
