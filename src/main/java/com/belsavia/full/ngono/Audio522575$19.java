/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio522575$19 implements Runnable
{
	final Audio522575 audio;
	
	Audio522575$19 (Audio522575 activity) {
		audio = activity;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
