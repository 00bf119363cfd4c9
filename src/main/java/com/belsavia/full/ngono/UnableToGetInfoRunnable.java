/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; the 1 passed as the
 * duration is Toast.LENGTH_LONG.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio515824 activity;

	UnableToGetInfoRunnable(Audio515824 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
