/*
 * Passes listener stats for one item on to the activity's track-info display; on error codes -3 or
 * -1 it keeps the returned HTML on the activity, and it ignores other codes.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306499$16 implements ListenerStatsParser.Callback {

	final Audio306499 audio;
	
	final AudioItem item;
	
	Audio306499$16(Audio306499 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onListenerStats(ListenerStats listenerStats) {
		audio.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String badHtml, int exceptionCode) {
		switch (exceptionCode) {
		case -3:
		case -1: {
			audio.lastBadHtml = badHtml;
			break;
		}
		}
	}

}
