/*
 * Runnable that removes dialog 3, hides the loading indicator and shows dialog 2 with track info
 * taken only from the item's title and description, with artist, album, year and shoutcast set to
 * empty strings.
 */
package com.belsavia.full.ngono;

final class TrackInfoFallbackTask implements Runnable {
	final Audio529455 activity;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio529455 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideLoadingIndicator();
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}				 
}
