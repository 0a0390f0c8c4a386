/*
 * Passes a live-stream parse result for one item to the activity's handleParsedResult. On error,
 * only codes -3 and -1 store the message in the activity's pendingError, and other codes are
 * ignored.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class ParseResultListener implements LiveStreamInfoTask.DialogListener {
	ParseResultListener(Audio327159 activity, AudioItem radioItem) {
		owner = activity;
		item = radioItem;
	}

	@Override
	public final void onResult(ParsedResult parsedResult) {
		Audio327159.handleParsedResult(owner, item, parsedResult);
	}

	@Override
	public final void onError(String error, int errorCode) {
		if (errorCode == -3 || errorCode == -1) { owner.pendingError = error; }
	}

	private final Audio327159 owner;

	private final AudioItem item;
}
