/*
 * Runnable that shows track info with only the kept AudioItem's title and description, blanking
 * artist, album, year and the Shoutcast field before showing dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio515825$18 implements Runnable {
    final /* synthetic */ Audio515825 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio515825$18(Audio515825 audio515825, AudioItem i) {
        this.this$0 = audio515825;
        this.val$audioItem = i;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio515825.access$5300(this.this$0);
        // Called before the fields are set, whereas the TrackInfo listener calls it after
        // access$5100.
        Audio515825.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio515825.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
