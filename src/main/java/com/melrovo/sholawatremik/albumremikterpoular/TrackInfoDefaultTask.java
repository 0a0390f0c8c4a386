/*
 * Fills the owner's track-info fields for one audio item when no remote details are used. Title
 * and description come from the item, and artist, album, year and shoutcast are left empty.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class TrackInfoDefaultTask implements Runnable {
  final Audio306513 owner;
  final AudioItem audioItem;
  TrackInfoDefaultTask(Audio306513 owner, AudioItem audioItem){
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void run(){
    // Dialog 3 is removed before the fields are set, and dialog 2 is shown only after every field
    // and showingTrackInfo are in place.
    this.owner.removeDialog(3);
    Audio306513.access$5300(this.owner);
    this.owner.trackInfoTitle = this.audioItem.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.audioItem.description;
    Audio306513.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio306513.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
