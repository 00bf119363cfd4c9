package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads the cache file FILENAME off the main thread, registers the map with AudioCacheService
 * under that name and replies LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is sent back as
 * it came: the service merges such a file into its current map and deletes it.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");
		String result = "FILE_NOT_FOUND";

		if (getFileStreamPath(filename).exists())
		{
			try
			{
				// Registered before the reply: the service looks the map up when LOADED arrives.
				AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
				result = "LOADED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}

		Intent reply = new Intent("com.belsavia.full.ngono.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.belsavia.full.ngono.extra.FILENAME", filename);
		reply.putExtra("com.belsavia.full.ngono.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.belsavia.full.ngono.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
