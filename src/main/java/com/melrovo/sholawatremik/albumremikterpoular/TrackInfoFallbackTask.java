package com.melrovo.sholawatremik.albumremikterpoular;

final class TrackInfoFallbackTask implements Runnable {
	TrackInfoFallbackTask(Audio327159 activity, AudioItem radioItem) {
		owner = activity;
		item = radioItem;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoLoadedCallback with no track info. Here updateDialogState runs
		// before the fields are set and before infoLoaded becomes true.
		owner.removeDialog(3);
		Audio327159.clearTrackInfo(owner);
		Audio327159.updateDialogState(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.comment = "";
		owner.path = item.path;
		Audio327159.refreshTrackFields(owner);
		owner.infoLoaded = true;
		owner.showDialog(2);
	}

	private final Audio327159 owner;

	private final AudioItem item;
}
