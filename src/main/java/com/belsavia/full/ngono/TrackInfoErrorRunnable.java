/*
 * Closes dialog 3 on the Audio515815 instance and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio515815 audio;

	TrackInfoErrorRunnable (Audio515815 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
