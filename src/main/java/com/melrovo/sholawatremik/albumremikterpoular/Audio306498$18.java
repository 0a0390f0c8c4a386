/*
 * Does the same field updates and dialog swap as the track-info callback, but with no track info:
 * artist, album, year and shoutcast are always blank, and only the title and description come from
 * the item.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306498$18 implements Runnable {
    final Audio306498 activity;
    final AudioItem item;

    Audio306498$18(final Audio306498 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio306498.access$5300(activity);
        activity.trackTitle = this.item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = this.item.description;
        Audio306498.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio306498.access$5500(activity);
        activity.showDialog(2);
    }
}
