/*
 * Shows the track-info dialog for an item that has no looked-up details: only its title and
 * description are filled in, the other fields are blanked, and showingTrackInfo is set before
 * dialog 2 opens.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio327228 owner;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Audio327228 audio327228, AudioItem audioItem) {
        this.owner = audio327228;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as a null result in Audio327228TrackInfoLoadedCallback.
        this.owner.removeDialog(3);
        Audio327228.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are updated only after every field is set, then the info is refreshed and the
        // dialog shown.
        Audio327228.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio327228.refreshTrackInfo(this.owner);
        this.owner.showDialog(2);
    }
}
