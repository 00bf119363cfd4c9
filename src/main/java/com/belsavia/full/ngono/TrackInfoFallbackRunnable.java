/*
 * Fills the activity's track-info fields with only the item's title and description, leaving
 * artist, album, year and shoutcast empty, then opens dialog 2 after closing dialog 3. Unlike
 * TrackInfoCallback, it calls access$5500 before setting the fields.
 */
package com.belsavia.full.ngono;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio515824 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio515824 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio515824.access$5300(this.activity);
		Audio515824.access$5500(this.activity);
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		Audio515824.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
