/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515818$19 implements Runnable {
	final Audio515818 owner;
	
	Audio515818$19(Audio515818 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
