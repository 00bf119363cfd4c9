/*
 * Shows track info with no lookup result. It removes dialog 3 and the old track-info dialog, then
 * fills only the item's title and description, leaving the other fields blank. Then it shows
 * dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio522575$18 implements Runnable
{
	final Audio522575 audio;
	final AudioItem item;
	
	Audio522575$18(Audio522575 activity, AudioItem ai) {
		audio = activity;
		item = ai;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.removeTrackInfoDialog();
		audio.maybeRestoreLanscapeFullScreen();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoCoverArt();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
