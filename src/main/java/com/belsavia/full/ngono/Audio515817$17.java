/*
 * Fills the activity's track-info fields from a looked-up TrackInfo for one item, removes dialog 3
 * and shows dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio515817$17 implements TrackInfoListener
{
    final Audio515817 activity;
    final AudioItem   item;
    
    Audio515817$17(Audio515817 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio515817.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year overwritten by empty
        // strings so values from an earlier track do not remain.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio515817.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio515817.access$5500(activity);
        activity.showDialog(2);
    }
}
