/*
 * Fills the owning Audio515826's track-info fields when info for an item arrives, then shows
 * dialog 2 after dismissing dialog 3.
 */
package com.belsavia.full.ngono;

final class Audio515826$17 implements TrackInfoListener {

    Audio515826$17(Audio515826 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
    	this$0.removeDialog(3);
    	Audio515826.access$5300(this$0);
        // Title and description always come from the item, not from the received info.
        this$0.trackInfoTitle = item.title;

    	// A null result still shows the dialog, with artist, album and year blanked so values from
    	// an earlier item do not remain.
    	if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
    	}
    	else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
    	}
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio515826.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio515826.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio515826	this$0;
    final AudioItem	item;
}
