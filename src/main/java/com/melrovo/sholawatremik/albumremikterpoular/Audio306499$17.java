/*
 * Fills the activity's track-info fields from the item's title and description plus the looked-up
 * artist, album and year, then closes dialog 3, refreshes the views and shows dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306499$17 implements TrackInfoListener {

	final Audio306499 audio;
	
	final AudioItem item;
	
	Audio306499$17(Audio306499 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// With no lookup result the three fields are blanked, so values from an earlier track do
		// not show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoViews();
		audio.showDialog(2);
	}

}
