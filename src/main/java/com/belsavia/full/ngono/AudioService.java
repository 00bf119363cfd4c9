package com.belsavia.full.ngono;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The screens' player.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
