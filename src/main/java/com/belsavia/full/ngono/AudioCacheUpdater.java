package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.belsavia.full.ngono.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY = url, PATH = file) in a cache file that is not the service's
 * current one (AUDIO_CACHE_FILENAME), off the main thread, and replies SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_updater_notification,
			new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.AUDIO_CACHE_FILENAME");
		String url = intent.getStringExtra("com.belsavia.full.ngono.extra.KEY");
		String path = intent.getStringExtra("com.belsavia.full.ngono.extra.PATH");
		String result = "SAVED";

		try
		{
			// The map of that file if the service still holds it, else the file itself.
			AudioCacheMap map = AudioCacheService.getCache(filename);

			if (map == null)
			{
				map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
			}

			map.setPath(url, new File(path).getName());
			map.setAvailable(url, true);
			map.setState(url, CacheState.DOWNLOADED);
			map.save(this, filename);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent reply = new Intent("com.belsavia.full.ngono.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
