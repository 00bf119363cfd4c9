/*
 * Receives track info for one audio item, closes the loading dialog, fills the activity's track
 * fields from the item and the info, marks the info ready and opens the track info dialog. A null
 * info leaves artist, album and year as empty strings.
 */
package com.belsavia.full.ngono;

final class Audio515813$17 implements TrackInfoListener {
	final Audio515813 activity;
	final AudioItem item;

	Audio515813$17(Audio515813 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Close the loading dialog
		activity.removeDialog(3);
		Audio515813.access$5300(activity);
		activity.trackTitle = item.title;
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audio515813.access$5100(activity);
		activity.trackInfoReady = true;
		Audio515813.access$5500(activity);
		// Show the track info dialog
		activity.showDialog(2);
	}
}
