/*
 * Once track info arrives for one AudioItem, removes dialog 3, fills the owning AudioActivity's
 * track fields from the item and the info, sets showingTrackInfo and shows dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class AudioActivityTrackInfoListener
  implements TrackInfoListener
{

  final AudioItem item;
  final AudioActivity owner;

  AudioActivityTrackInfoListener(AudioActivity activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {

    owner.removeDialog(3);
    AudioActivity.access$5300(owner);

    owner.trackTitle = item.title;
    // A null TrackInfo still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
    	owner.trackArtist = trackInfo.artist;
    	owner.trackAlbum = trackInfo.album;
    	owner.trackYear = trackInfo.year;
    }
    else
    {
    	owner.trackArtist = "";
    	owner.trackAlbum = "";
    	owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    AudioActivity.access$5100(owner);
    owner.showingTrackInfo = true;
    AudioActivity.access$5500(owner);
    owner.showDialog(2);
  }
}
