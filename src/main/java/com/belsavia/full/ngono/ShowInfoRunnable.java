/*
 * Shows info for one AudioItem by swapping dialog 3 for dialog 2. It fills the activity's
 * track-info title and description from the item and blanks artist, album, year and Shoutcast.
 */
package com.belsavia.full.ngono;

final class ShowInfoRunnable
implements Runnable
{
	final Audio529466 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.sendGATracking();
		activity.updateProgPerms();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields above must be set before setTrackInfoButtons and showDialog(2), which read
		// them.
		activity.setTrackInfoButtons();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	ShowInfoRunnable(Audio529466 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
