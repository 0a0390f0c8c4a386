/*
 * Handles a track-info result for one captured item: it closes dialog 3, copies the item's title
 * and description and the result's artist, album and year into the activity, then shows dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306511$17
  implements TrackInfoListener
{
  final Audio306511 this$0;
  final AudioItem val$item;
  
  Audio306511$17(Audio306511 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio306511.access$5300(this$0);
    this$0.trackTitle = val$item.title;
    // A null result still opens the dialog, with these three tag fields blanked.
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Audio306511.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio306511.access$5500(this$0);
    this$0.showDialog(2);
  }
}
