/*
 * Shows track details for one AudioItem once track info arrives: it removes dialog 3, fills the
 * outer object's trackInfo fields from the item and the result, and opens dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio529461$17 implements TrackInfoListener
{
    final Audio529461 this$0;
    final AudioItem val$item;
    
    Audio529461$17(final Audio529461 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio529461.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year with empty strings; title and description
        // always come from the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio529461.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio529461.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
