package com.belsavia.full.ngono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: it runs the app's services when the
 * screens start or bind them (one instance per class, as Android keeps them), gives a bound screen
 * the service's own binder, lets the player "decode" any track, and lets the main looper run.
 */
final class Host
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Robolectric lists a bind among the started services; these intents are only ever bound. */
	private final List<Intent> bindOnly = new ArrayList<>();
	private int startId;

	Host()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bindOnly.add(bindable(new Intent("com.belsavia.full.ngono.audio.action.START", null, app, AudioService.class)));
		bindable(new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, app, AudioService.class));
		bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
	}

	private Intent bindable(Intent intent)
	{
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
			service(intent.getComponent().getClassName()).onBind(intent));
		return intent;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		return (T) service(cls.getName());
	}

	private Service service(String name)
	{
		if (!services.containsKey(name))
		{
			try
			{
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return services.get(name).get();
	}

	/**
	 * Delivers the started services' intents and runs the main looper until done holds.
	 */
	void run(BooleanSupplier done)
	{
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new AssertionError("timed out");
			}
			if (!step())
			{
				sleep(10);
			}
		}
	}

	/**
	 * Runs for a while, for work with no result to wait for.
	 */
	void settle(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			if (!step())
			{
				sleep(10);
			}
		}
	}

	private boolean step()
	{
		Intent started = shadowOf(app).getNextStartedService();
		if ((started != null) && bindOnly.stream().noneMatch(started::filterEquals))
		{
			service(started.getComponent().getClassName());
			services.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return started != null;
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	void destroy()
	{
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
	}
}
