/*
 * Fills the outer activity's track-info fields from a loaded TrackInfo and the kept AudioItem,
 * then removes dialog 3 and shows dialog 2. Title and description always come from the item, and
 * the Shoutcast field is always cleared.
 */
package com.belsavia.full.ngono;

final class Audio515825$17 implements TrackInfoListener {
    final /* synthetic */ Audio515825 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio515825$17(Audio515825 audio515825, AudioItem i) {
        this.this$0 = audio515825;
        this.val$audioItem = i;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio515825.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // With no TrackInfo, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio515825.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio515825.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
