/*
 * Fills the outer object's track-info fields with only the item's title and description, blanks
 * every other field, marks track info as showing, and replaces dialog 3 with dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio529461$18 implements Runnable
{
    final Audio529461 this$0;
    final AudioItem val$item;
    
    Audio529461$18(final Audio529461 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio529461.access$5300(this.this$0);
        Audio529461.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio529461.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
