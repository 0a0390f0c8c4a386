/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.widget.Toast;

final class Audio306499$19 implements Runnable {

	final Audio306499 audio;
	
	Audio306499$19(Audio306499 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
