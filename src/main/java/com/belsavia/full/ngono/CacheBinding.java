package com.belsavia.full.ngono;

/**
 * What a screen bound to AudioCacheService changes in the cache while it follows the player.
 */
public interface CacheBinding
{
	/**
	 * Told of every change of an entry, with the entry's state after it.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void setStatus(String url, CacheItem.CacheState state);

	void setAvailable(String url, boolean available);

	void setProgress2(String url, int progress);
}
