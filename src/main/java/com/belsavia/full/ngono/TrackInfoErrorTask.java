/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying track info could
 * not be obtained.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio529455 activity;
	
	TrackInfoErrorTask(Audio529455 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}				 
}
