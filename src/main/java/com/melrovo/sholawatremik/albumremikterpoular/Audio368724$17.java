/*
 * Fills the activity's track-info fields from the item and the returned result, then shows the
 * info dialog. Title and description come from the item, while artist, album and year come from
 * the result, or are left empty when it is null.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio368724$17 implements TrackInfoCallback {
	final Audio368724 activity;
	final AudioItem item;

	Audio368724$17(Audio368724 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.setPreviousScreenOrientation();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whether or not a result arrived, so no value from an earlier item is
		// kept.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.copyTrackInfoToStringArray();
		activity.showingTrackInfo = true;
		activity.setOrientation();
		activity.showDialog(2);
	}
}
