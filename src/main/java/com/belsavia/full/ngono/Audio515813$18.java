package com.belsavia.full.ngono;

/**
 * Fallback that fills the track fields from the item alone, with the other fields blank, then
 * shows the same dialog as the info listener.
 */
final class Audio515813$18 implements Runnable {
	final Audio515813 activity;
	final AudioItem item;

	Audio515813$18(Audio515813 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		activity.removeDialog(3);
		Audio515813.access$5300(activity);
		Audio515813.access$5500(activity);

		// Update with just the playlist info
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audio515813.access$5100(activity);
		activity.trackInfoReady = true;
		// Show the track info dialog
		activity.showDialog(2);
	}
}
