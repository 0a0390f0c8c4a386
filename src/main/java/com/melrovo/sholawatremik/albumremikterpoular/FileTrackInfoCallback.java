/*
 * Takes the result of a file's tag lookup on the main thread, copies the tags into the activity's
 * track-info fields and shows the track-info dialog with them.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class FileTrackInfoCallback implements MetadataTask.MetadataCallback {
	final Audio306496 activity;
	final AudioItem item;

	FileTrackInfoCallback(Audio306496 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void metadataTaskResults(MetadataResult info) {
		this.activity.removeDialog(3);

		// The lookup is over, so the activity drops the task and the item it was waiting on.
		this.activity.metadataTask = null;
		this.activity.pendingItem = null;

		// The title always comes from the playlist item; the file's title tag goes unused.
		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.getArtist();
			this.activity.trackInfoAlbum = info.getAlbum();
			this.activity.trackInfoYear = info.getYear();

		} else {
			// A null result blanks these fields so nothing from an earlier track is shown.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;

		this.activity.trackInfoScrollY = 0;

		// Set after the scroll reset and before showDialog(2), so onPrepareDialog fills the
		// views with the flag already true.
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
