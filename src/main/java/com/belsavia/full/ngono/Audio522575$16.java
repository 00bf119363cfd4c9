/*
 * Listener for a StreamInfoTask. A result is passed, together with the item, to the activity's
 * showTrackInfo. An error stores its title in lastBadHtml only when the type is -3 or -1.
 */
package com.belsavia.full.ngono;

final class Audio522575$16 implements StreamInfoTask.ResultListener
{
	final Audio522575 audio;
	final AudioItem item;
	
	Audio522575$16(Audio522575 activity, AudioItem ai) {
	    audio = activity;
	    item = ai;
	}
	@Override
	public final void onError(String title, int errorType)
	{
		if (errorType != -3 && errorType != -1)
			return;
		audio.lastBadHtml = title;
	}
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo)
	{
		audio.showTrackInfo(item, shoutcastInfo);
	}
}
