/*
 * Closes dialog 3, resets the blink, restarts the refresh animation, fills the Audio515815 track
 * fields from the item alone with artist, album, year and shoutcast empty, then opens dialog 2.
 */
package com.belsavia.full.ngono;

final class TrackFallbackRunnable implements Runnable
{
	final Audio515815 audio;
	final AudioItem item;

	TrackFallbackRunnable (Audio515815 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetBlink();
		audio.startRefreshAnimation();

		// Fall back to the item's own title and description

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateAdapter();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
