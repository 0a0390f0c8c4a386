/*
 * Runnable that removes dialog 3, fills the owning AudioActivity's track fields from one
 * AudioItem's title and description with artist, album, year and shoutcast left empty, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class AudioActivityShowInfoTask
  implements Runnable
{
  final AudioActivity owner;
  final AudioItem item;

  AudioActivityShowInfoTask(AudioActivity activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    AudioActivity.access$5300(this.owner);

    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    AudioActivity.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    AudioActivity.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
