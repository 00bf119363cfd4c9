/*
 * Receives the result of a Shoutcast info fetch for one audio item: on success the item and info
 * go back to the activity, and on an error the failing URL may be recorded.
 */
package com.belsavia.full.ngono;

final class Audio515813$16 implements ShoutcastInfoFetcher.ResultListener {
	final Audio515813 activity;
	final AudioItem item;

	Audio515813$16(Audio515813 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo info) {
		Audio515813.access$3300(activity, item, info);
	}

	@Override
	public final void onError(String url, int error) {
		// Remember the URL for these error codes only
		if (error == -3 || error == -1) {
			activity.lastBadUrl = url;
		}
	}
}
