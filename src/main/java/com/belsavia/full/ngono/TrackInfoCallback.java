/*
 * Copies received track info, with the item's title and description, into the Audio515815 track
 * fields, then opens dialog 2 in place of dialog 3.
 */
package com.belsavia.full.ngono;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio515815 audio;
	final AudioItem item;

	TrackInfoCallback (Audio515815 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetBlink();
		audio.trackTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateAdapter();
		audio.showingTrackInfo = true;

		audio.startRefreshAnimation();

		audio.showDialog(2);
	}
}
