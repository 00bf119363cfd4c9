/*
 * Handles a track info lookup for the captured item: it removes dialog 3, fills the track-info
 * fields on Audio529513 and shows dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio529513$17 implements TrackInfoListener {
	final Audio529513	this$0;
	final AudioItem	val$audioItem;
	
	Audio529513$17(Audio529513 p1Audio529513, AudioItem p2AudioItem) {
		this$0 = p1Audio529513;
		val$audioItem = p2AudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio529513.access$5300(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		// A null result still shows the dialog, with artist, album and year set blank so values
		// from an earlier item are not shown.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audio529513.access$5100(this$0);
		// showingTrackInfo is set before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		Audio529513.access$5500(this$0);
		this$0.showDialog(2);
	}
}
