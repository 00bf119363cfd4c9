package com.belsavia.full.ngono;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped, to blink the time while paused.
 */
class BlinkTimer
{
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/**
	 * Starting again restarts the period rather than adding a second one.
	 */
	void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}
