package com.belsavia.full.ngono;

/**
 * Callback that receives the result of a stream info lookup for an audio item.
 * 
 */
final class AudioDownloadListener implements StreamInfoLookup.ResultListener {
	final Audio529455 activity;
	final AudioItem item;
	
	AudioDownloadListener(Audio529455 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Remembers the returned text if the lookup ended with code -3 or -1. 
	 * 
	 * @param html			the text returned by the lookup
	 * @param lookupId		the result code of the lookup
	 */
	@Override
	public final void onLoadFailed(String html, int lookupId) {
		// Any other code leaves the last stored text unchanged.
		if (lookupId == -3 || lookupId == -1) {
			activity.lastBadHtml = html;
		}
	}

	/**
	 * Passes the stream info returned from a shoutcast server on to the activity.
	 * 
	 * @param html			an object containing stream information
	 */
	@Override
	public final void onInfoLoaded(ShoutcastInfo html) {
		// The item is passed along so the activity knows which entry the info belongs to.
		activity.processShoutcastInfo(item, html);
	}				 

}
