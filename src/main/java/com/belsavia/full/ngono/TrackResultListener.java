/*
 * Forwards a shoutcast result and its item to showTrackInfo; errors only store their html.
 */
package com.belsavia.full.ngono;

final class TrackResultListener implements ShoutcastInfoLoader.ResultListener
{
	final Audio515815 audio;
	final AudioItem item;

	TrackResultListener (Audio515815 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult (ShoutcastInfo shoutcastInfo)
	{
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError (String html, int statusCode)
	{
		// Only status codes -3 and -1 keep the html; any other error code is ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			audio.lastHtml = html;
		}
	}
}
