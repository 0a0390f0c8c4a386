/*
 * Fills the owner's track-info fields from a TrackInfo result and then shows dialog 2, in the same
 * order as TrackInfoDefaultTask.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class TrackInfoLoadListener implements TrackInfoListener {
  final Audio306513 owner;
  final AudioItem audioItem;
  TrackInfoLoadListener(Audio306513 owner, AudioItem audioItem){
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
    this.owner.removeDialog(3);
    Audio306513.access$5300(this.owner);
    this.owner.trackInfoTitle = this.audioItem.title;

    // A null result falls back to empty artist, album and year, which matches what
    // TrackInfoDefaultTask shows; title and description always come from the audio item.
    if(trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.audioItem.description;
    Audio306513.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio306513.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
