/*
 * Runnable that runs the track-info dialog steps with no info source: it takes the title and
 * description from the stored item, blanks artist, album, year and shoutcast, then shows dialog 2
 * after removing dialog 3.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306833$18
  implements Runnable
{
  final Audio306833 activity;
  final AudioItem item;

  Audio306833$18(Audio306833 paramAudio306833, AudioItem paramAudioItem)
  {
    this.activity = paramAudio306833;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio306833.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio306833.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio306833.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
