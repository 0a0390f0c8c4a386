package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio368724$16 implements FlipArrayDialogFragment.ProcessArrayListener {
	final Audio368724 activity;
	final AudioItem item;

	Audio368724$16(Audio368724 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onParsed(ParsedResult parsedResult) {
		activity.processShoutcastArray(item, parsedResult);
	}

	@Override
	public final void onError(String page, int errorCode) {
		// Keep the page text only for error codes -3 and -1
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Any other error code leaves the previously kept page unchanged.
		activity.lastBadHtml = page;
	}
}
