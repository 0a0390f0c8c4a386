/*
 * Once track info arrives, fills the track info fields of the Audio306497 activity from the
 * AudioItem and the returned TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306497$17 implements TrackInfoListener {
    final Audio306497 audio;
    final AudioItem item;

    Audio306497$17(Audio306497 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed first, and dialog 2 is shown only after all fields and
        // showingTrackInfo are set.
        this.audio.removeDialog(3);
        Audio306497.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, not null.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio306497.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio306497.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
