/*
 * Listener that copies a track info result's artist, album and year into the activity, adds the
 * item's title and description, clears the shoutcast field, then refreshes the activity's track
 * info and shows dialog 2.
 */
package com.belsavia.full.ngono;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	
	final Audio529455 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio529455 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		activity.removeDialog(3);
		activity.hideLoadingIndicator();
		activity.trackInfoTitle = item.title;
		// A null result still leads to dialog 2; artist, album and year are then empty strings
		// instead of result values.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
