/*
 * Removes dialog 3 on the owning Audio515814 and shows the unable_to_get_track_info string as a
 * toast for the long duration.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515814$19 implements Runnable {
	final Audio515814	this$0;

	Audio515814$19(Audio515814 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
				.show();

		return;
	}
}
