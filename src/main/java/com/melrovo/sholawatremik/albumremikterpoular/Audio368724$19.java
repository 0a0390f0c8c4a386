/*
 * Removes one of the activity's dialogs and shows a long toast saying the track info could not be
 * obtained.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio368724$19 implements Runnable {
	final Audio368724 activity;

	Audio368724$19(Audio368724 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
