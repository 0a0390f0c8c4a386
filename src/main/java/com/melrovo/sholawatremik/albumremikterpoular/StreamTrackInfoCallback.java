package com.melrovo.sholawatremik.albumremikterpoular;

final class StreamTrackInfoCallback implements MetadataTask.MetadataCallback {
	final Audio306496 activity;
	final AudioItem item;
	
	StreamTrackInfoCallback(Audio306496 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void metadataTaskResults(MetadataResult result) {
		// A server that answered with a page that is no status line gives the stream URL as bad
		// html, and that stream is not queried again.
		if (result.getBadHtml() != null) {
			this.activity.lastHtml = result.getBadHtml();
		}
		this.activity.showTrackInfo(this.item, result.getParsedResult());
	}
}
