/*
 * Shows the track-info dialog for an item with no looked-up details: it removes dialog 3, takes
 * title and description from the item, blanks the other fields, then opens dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio515817$18 implements Runnable {
    final Audio515817 activity;
    final AudioItem item;
    
    Audio515817$18(Audio515817 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio515817.access$5300(activity);
        Audio515817.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio515817.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
