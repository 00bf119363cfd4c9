/*
 * Removes the activity's dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track
 * info could not be fetched.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class ShowErrorRunnable
implements Runnable
{
	final Audio529466 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	ShowErrorRunnable(Audio529466 activity)
	{
		this.activity = activity;
	}
}
