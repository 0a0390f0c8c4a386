/*
 * Listener bound to one Audio372481 and one AudioItem. When track info arrives, it closes dialog 3
 * and fills the activity's trackInfo fields from the item and the result, using blanks when the
 * result is null. It then sets showingTrackInfo, calls the activity's access methods and opens
 * dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio372481$17 implements TrackInfoListener {
    final Audio372481 audio;
    final AudioItem item;

    Audio372481$17(final Audio372481 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio372481.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Every field is overwritten on each call, so a null result leaves blanks rather than
        // values from an earlier track.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here; nothing in this listener fills it.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio372481.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio372481.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
