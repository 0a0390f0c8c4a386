/*
 * Handles the result of a track-info lookup. The activity's track-info fields get the item's title
 * and description, plus artist, album and year from the result, or blanks when the result is null.
 * It then closes dialog 3, calls prepareTrackInfoDialog and opens dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306503$17
implements TrackInfoListener
{
  final Audio306503 this$0;
  final AudioItem item;
  
  Audio306503$17(Audio306503 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // resetTrackInfo runs before the fields are filled, so no values from a previous track remain.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.fillTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
