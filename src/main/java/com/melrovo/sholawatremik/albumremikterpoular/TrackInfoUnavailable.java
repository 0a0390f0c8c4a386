package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
	final Audio306496 this$0;

	TrackInfoUnavailable(Audio306496 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
