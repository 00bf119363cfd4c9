/*
 * Handles the answer to a track-info request for one AudioItem: it closes dialog 3, fills the
 * activity's track-info fields from the item and from trackInfo, and then opens dialog 2. A null
 * trackInfo leaves artist, album and year as empty strings rather than null.
 */
package com.belsavia.full.ngono;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio515824 activity;
	final AudioItem item;

	TrackInfoCallback(Audio515824 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio515824.access$5300(this.activity);
		this.activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		Audio515824.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio515824.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
