package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio368724RemoteInfoCallback implements MetadataTask.MetadataCallback {
	final Audio368724 activity;
	final AudioItem item;

	Audio368724RemoteInfoCallback(Audio368724 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void metadataTaskResults(MetadataResult metadataResult) {
		onError(metadataResult.getBadHtml());
		ParsedResult parsedResult = metadataResult.getParsedResult();
		activity.showTrackInfo(item, parsedResult);
	}

	final void onError(String page) {
		// Keep the stream address only when it sent a page that is no status line
		if (page == null) {
			return;
		}
		// Any other result leaves the previously kept page unchanged.
		activity.lastBadHtml = page;
	}
}
