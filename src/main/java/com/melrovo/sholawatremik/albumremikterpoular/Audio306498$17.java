/*
 * When track info arrives for one item, closes dialog 3, fills the activity's track fields, sets
 * showingTrackInfo and opens dialog 2, calling the activity's access methods in between.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306498$17 implements TrackInfoCallback {
    final Audio306498 activity;
    final AudioItem item;

    Audio306498$17(final Audio306498 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio306498.access$5300(activity);
        activity.trackTitle = this.item.title;
        // With null info, artist, album and year become empty strings, so values from an earlier
        // track do not carry over; title and description always come from the item.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = this.item.description;
        Audio306498.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio306498.access$5500(activity);
        activity.showDialog(2);
    }
}
