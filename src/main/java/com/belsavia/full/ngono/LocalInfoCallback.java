/*
 * Track-info listener for one AudioItem: on a result it removes dialog 3, clears the activity's
 * pending task and item, fills the track-info fields from the item and the received info, resets
 * the scroll position to the top and opens dialog 2.
 */
package com.belsavia.full.ngono;

final class LocalInfoCallback
    implements TrackInfoListener
{

    final Audio515937 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }

    LocalInfoCallback(Audio515937 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
