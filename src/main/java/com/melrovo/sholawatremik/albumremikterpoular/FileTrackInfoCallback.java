package com.melrovo.sholawatremik.albumremikterpoular;

final class FileTrackInfoCallback implements MetadataTask.MetadataCallback {
	final Audio306496 this$0;
	final AudioItem val$item;

	FileTrackInfoCallback(Audio306496 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void metadataTaskResults(MetadataResult info) {
		this.this$0.removeDialog(3);

		this.this$0.metadataTask = null;
		this.this$0.pendingItem = null;

		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.getArtist();
			this.this$0.trackInfoAlbum = info.getAlbum();
			this.this$0.trackInfoYear = info.getYear();

		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.trackInfoScrollY = 0;

		// Set after the scroll reset and before showDialog(2), so onPrepareDialog fills the
		// views with the flag already true.
		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}
}
