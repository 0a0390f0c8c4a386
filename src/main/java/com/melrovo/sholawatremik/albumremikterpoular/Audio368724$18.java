/*
 * Fallback that shows the activity's track-info dialog with only the item's title and description,
 * clearing artist, album, year and shoutcast, after removing the earlier dialog and restoring the
 * previous orientation.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio368724$18 implements Runnable {
	final Audio368724 activity;
	final AudioItem item;

	Audio368724$18(Audio368724 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.setPreviousScreenOrientation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.copyTrackInfoToStringArray();
		activity.showingTrackInfo = true;
		activity.setOrientation();
		activity.showDialog(2);
	}
}
