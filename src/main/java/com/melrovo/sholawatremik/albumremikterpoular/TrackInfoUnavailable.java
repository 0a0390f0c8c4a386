/*
 * Runnable that removes the screen's managed dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
	final Audio306496 activity;

	TrackInfoUnavailable(Audio306496 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
