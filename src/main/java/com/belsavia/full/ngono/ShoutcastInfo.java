package com.belsavia.full.ngono;

/**
 * A station's status as its Shoutcast 7.html page gives it. online is 1 while the station's source
 * is up, 0 when it is off.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = (songTitle == null) ? "" : songTitle;
	}

	/**
	 * Stands in for "no status": callers compare it by identity.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
