/*
 * Runs when track info cannot be fetched: it closes the loading dialog and shows a long toast
 * saying so.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515813$19 implements Runnable {
	final Audio515813 activity;

	Audio515813$19(Audio515813 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
