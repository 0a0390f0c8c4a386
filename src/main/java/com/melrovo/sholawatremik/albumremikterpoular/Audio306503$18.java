/*
 * Shows track info for an item without looking up extra data: the fields get the item's title and
 * description, with artist, album, year and shoutcast left blank, then dialog 3 is replaced by
 * dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306503$18
implements Runnable
{
  final Audio306503 this$0;
  final AudioItem item;
  
  Audio306503$18(Audio306503 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.fillTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
