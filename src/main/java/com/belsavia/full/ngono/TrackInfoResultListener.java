/*
 * Passes the Shoutcast info for the item to the activity through access$3300. On error it stores
 * the url in lastFailedUrl only for result codes -1 and -3 and ignores all other codes.
 */
package com.belsavia.full.ngono;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio515824 activity;
	final AudioItem item;

	TrackInfoResultListener(Audio515824 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcast) {
		Audio515824.access$3300(this.activity, this.item, shoutcast);
	}

	@Override
	public final void onError(String url, int resultCode) {
		switch (resultCode) {
			case -1 :
			case -3 :
				this.activity.lastFailedUrl = url;
				break;
			default :
				break;
		}
	}
}
