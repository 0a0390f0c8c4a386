/*
 * Runs on demand to clear dialog 3 and the activity's pending metadata request, then shows dialog
 * 2 with track info built from the item alone.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class AssetLoadFailure implements Runnable {
	final Audio306496 activity;
	final AudioItem item;

	AssetLoadFailure(Audio306496 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		this.activity.metadataTask = null;
		this.activity.pendingItem = null;

		this.activity.trackInfoTitle = this.item.title;
		// Tag fields are blanked so values from an earlier track do not remain.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.trackInfoScrollY = 0;

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
