/*
 * Runnable that shows track info using only the item: the title and description come from the
 * item, and the artist, album, year and Shoutcast fields are cleared. It follows the same dialog
 * sequence as Audio372481$17, closing dialog 3 and then opening dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio372481$18 implements Runnable {
    final Audio372481 audio;
    final AudioItem item;

    Audio372481$18(final Audio372481 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio372481.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio372481.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio372481.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
