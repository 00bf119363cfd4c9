/*
 * Runnable bound to an Audio515937 activity and an AudioItem: when run it removes dialog 3, calls
 * two activity helpers, fills the track-info fields from the item's title and description with
 * blank artist, album, year and shoutcast, calls another helper, marks track info as showing and
 * opens dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio515937$18
    implements Runnable
{

    final Audio515937 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio515937.access$5300(this$0);
        Audio515937.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio515937.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio515937$18(Audio515937 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
