package com.belsavia.full.ngono;

/**
 * One entry of the audio cache, kept by AudioCacheMap under its track's url. The screens only read
 * it; every change goes through the map.
 */
public class CacheItem
{
	/**
	 * NONE to ERROR and READY follow the downloads; PLAYING to STOPPED mirror the player, as each
	 * screen's cache sync task records them.
	 */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** The downloaded file is complete and can be played. */
	public volatile boolean available;
	/** The file's name in the cache directory ("" before a download); AudioCacheService.getPath makes it a path. */
	public volatile String fileName = "";
	public volatile CacheState state = CacheState.NONE;
	/** The saved playback position. */
	public volatile int progress;

	/**
	 * Stands in for an entry the map does not hold.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
