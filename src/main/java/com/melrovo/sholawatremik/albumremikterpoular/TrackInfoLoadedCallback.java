/*
 * Receives track info for one item and fills the activity's fields. Title and path come from the
 * item, artist, album and genre come from the result, or are empty when the result is null, and
 * the comment is always empty. It then refreshes the fields, sets infoLoaded, updates the dialog
 * state and swaps dialog 3 for dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	TrackInfoLoadedCallback(Audio327159 activity, AudioItem radioItem) {
		owner = activity;
		item = radioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		Audio327159.clearTrackInfo(owner);
		owner.title = item.title;
		if (result != null) {
			owner.artist = result.artist;
			owner.album = result.album;
			owner.genre = result.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.comment = "";
		owner.path = item.path;
		Audio327159.refreshTrackFields(owner);
		owner.infoLoaded = true;
		Audio327159.updateDialogState(owner);
		owner.showDialog(2);
	}

	private final Audio327159 owner;

	private final AudioItem item;
}
