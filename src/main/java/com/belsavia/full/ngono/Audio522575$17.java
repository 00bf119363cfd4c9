/*
 * Handles a track-info lookup result. Dialog 3 and the old track-info dialog are removed. The
 * activity's track-info fields are filled from the TrackInfo and the item, with artist, album and
 * year blanked when it is null. Then dialog 2 is shown.
 */
package com.belsavia.full.ngono;

final class Audio522575$17 implements TrackInfoListener
{
	final Audio522575 audio;
	final AudioItem item;
	
	Audio522575$17(Audio522575 activity, AudioItem ai) {
		audio = activity;
		item = ai;
	}
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		audio.removeDialog(3);
		audio.removeTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		if (ti != null)
		{
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoCoverArt();
		audio.showingTrackInfo = true;
		audio.maybeRestoreLanscapeFullScreen();
		audio.showDialog(2);
	}
}
