package com.melrovo.sholawatremik.albumremikterpoular;

final class StreamTrackInfoCallback implements MetadataTask.MetadataCallback {
	final Audio306496 this$0;
	final AudioItem val$item;
	
	StreamTrackInfoCallback(Audio306496 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void metadataTaskResults(MetadataResult result) {
		// A server that answered with a page that is no status line gives the stream URL as bad
		// html, and that stream is not queried again.
		if (result.getBadHtml() != null) {
			this.this$0.lastHtml = result.getBadHtml();
		}
		this.this$0.showTrackInfo(this.val$item, result.getParsedResult());
	}
}
