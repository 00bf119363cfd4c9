package com.belsavia.full.ngono;

/**
 * The cache settings that the service and the screens read. The app has no screen to change them:
 * caching is on, and downloads left queued are started again.
 */
public class CacheSettings
{
	public static boolean isEnabled()
	{
		return true;
	}

	public static boolean isQueueEnabled()
	{
		return true;
	}
}
