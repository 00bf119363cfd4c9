/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio529513$19 implements Runnable {
	final Audio529513	this$0;
	
	Audio529513$19(Audio529513 p1Audio529513) {
		this$0 = p1Audio529513;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
