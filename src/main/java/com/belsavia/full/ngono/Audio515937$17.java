package com.belsavia.full.ngono;

final class Audio515937$17
    implements TrackInfoListener
{

    final Audio515937 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        this$0.removeDialog(3);
        Audio515937.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so the dialog never shows values from an
        // earlier item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio515937.access$5100(this$0);
        // Set before showDialog(2) so the flag is already true when the dialog is created.
        this$0.showingTrackInfo = true;
        Audio515937.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio515937$17(Audio515937 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
