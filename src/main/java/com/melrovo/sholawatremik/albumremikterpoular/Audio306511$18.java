/*
 * Runnable that shows dialog 2 for one captured item using only its title and description, with
 * artist, album, year and comment set to empty strings, so no lookup result is needed.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306511$18
  implements Runnable
{
  final Audio306511 this$0;
  final AudioItem val$item;
  
  Audio306511$18(Audio306511 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio306511.access$5300(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Audio306511.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio306511.access$5500(this$0);
    this$0.showDialog(2);
  }
}
