/*
 * Fills the same track info fields as the TrackInfoListener callback, but only from the
 * AudioItem's title and description, with artist, album, year and shoutcast left empty.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306497$18 implements Runnable {
    final Audio306497 audio;
    final AudioItem item;

    Audio306497$18(Audio306497 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio306497.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio306497.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio306497.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
