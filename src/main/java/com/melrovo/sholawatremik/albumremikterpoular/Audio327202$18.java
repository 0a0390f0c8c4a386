/*
 * Runs the same steps as Audio327202$17 does for a null result. It keeps the item's title and
 * description, blanks artist, album, year and Shoutcast, and then replaces dialog 3 with dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio327202$18
  implements Runnable
{
  final Audio327202 this$0;
  final AudioItem val$item;
  
  Audio327202$18(Audio327202 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio327202.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio327202.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio327202.access$5500(this$0);
    this$0.showDialog(2);
  }
}
