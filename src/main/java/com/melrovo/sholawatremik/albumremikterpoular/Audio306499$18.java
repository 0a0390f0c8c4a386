/*
 * Shows track info from only the item's title and description, with the artist, album, year and
 * shoutcast fields blank, closing dialog 3 and showing dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306499$18 implements Runnable {

	final Audio306499 audio;
	
	final AudioItem item;
	
	Audio306499$18(Audio306499 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoViews();
		audio.showDialog(2);
	}

}
