/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio327159 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio327159 owner;
}
