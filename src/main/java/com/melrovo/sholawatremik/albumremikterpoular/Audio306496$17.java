package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306496$17 implements TrackInfoListener {
	final Audio306496 this$0;
	final AudioItem val$item;

	Audio306496$17(Audio306496 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.this$0.removeDialog(3);

		Audio306496.dismissLoadingDialog(this.this$0);

		this.this$0.title = this.val$item.title;
		if (info != null) {
			this.this$0.artist = info.artist;
			this.this$0.album = info.album;
			this.this$0.year = info.year;

		} else {
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.year = "";
		}
		this.this$0.genre = "";

		this.this$0.path = this.val$item.path;

		Audio306496.resetTrackState(this.this$0);

		// Set after resetTrackState and before refreshTrackViews, so the refresh runs with the
		// flag already true.
		this.this$0.trackInfoLoaded = true;

		Audio306496.refreshTrackViews(this.this$0);

		this.this$0.showDialog(2);
	}
}
