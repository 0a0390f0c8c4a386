/*
 * Fills the owner's track-info fields once the lookup for an item finishes, then replaces dialog 3
 * with dialog 2. Title and description come from the item, artist, album and year from the result,
 * and the Shoutcast field is cleared.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio327228TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio327228 owner;
    final AudioItem item;

    Audio327228TrackInfoLoadedCallback(Audio327228 audio327228, AudioItem audioItem) {
        this.owner = audio327228;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio327228.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with those three fields left empty.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio327228.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio327228.refreshTrackInfo(this.owner);
        this.owner.showDialog(2);
    }
}
