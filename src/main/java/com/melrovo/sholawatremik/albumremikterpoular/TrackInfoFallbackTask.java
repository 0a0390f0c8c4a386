/*
 * Fills the activity's track fields from the item alone. Title and path come from the item, and
 * artist, album, genre and comment are set empty. It then refreshes the fields, marks the info as
 * loaded, updates the dialog state and replaces dialog 3 with dialog 2.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class TrackInfoFallbackTask implements Runnable {
	TrackInfoFallbackTask(Audio327159 activity, AudioItem radioItem) {
		owner = activity;
		item = radioItem;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoLoadedCallback with no track info.
		owner.removeDialog(3);
		Audio327159.clearTrackInfo(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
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
