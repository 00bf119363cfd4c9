package com.belsavia.full.ngono;

/**
 * Called on the main thread with a file's tags, or with null when the file could not be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
