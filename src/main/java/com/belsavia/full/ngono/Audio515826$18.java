/*
 * Shows dialog 2 for an item with only its title and description, clearing artist, album, year and
 * Shoutcast fields, after dismissing dialog 3.
 */
package com.belsavia.full.ngono;

final class Audio515826$18 implements Runnable {

    Audio515826$18(Audio515826 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio515826.access$5300(this$0);
        // Same fields as Audio515826$17 fills for null info, but access$5500 runs here before the
        // fields are set rather than after.
        Audio515826.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio515826.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio515826	this$0;
    final AudioItem	item;
}
