/*
 * Turns the TrackInfo lookup for one AudioItem into the activity's track-info dialog. It closes
 * dialog 3 and copies artist, album and year from the result, or blanks them when the result is
 * null. It then takes the title and description from the item, clears Shoutcast, and opens dialog
 * 2.
 */
package com.belsavia.full.ngono;

final class TrackInfoCallback
implements TrackInfoListener
{
	final Audio529466 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		activity.removeDialog(3);
		activity.sendGATracking();
		activity.trackInfoTitle = item.title;
		// A null result blanks the three fields with empty strings, so values from an earlier
		// track never linger in the dialog.
		if(ti != null)
		{
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoButtons();
		activity.showingTrackInfo = true;
		activity.updateProgPerms();
		activity.showDialog(2);
	}

	TrackInfoCallback(Audio529466 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
