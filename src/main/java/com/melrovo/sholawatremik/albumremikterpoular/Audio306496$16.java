package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306496$16 implements ListenerStatsLoader.Callback {
	final Audio306496 this$0;
	final AudioItem val$item;
	
	Audio306496$16(Audio306496 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		Audio306496.showStats(this.this$0, this.val$item, stats);
	}
	
	@Override
	public final void onError(String errorMessage, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			this.this$0.errorMessage = errorMessage;
			break;
		}
	}
}
