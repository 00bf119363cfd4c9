/*
 * Shows track info for an item without any looked-up metadata. It closes dialog 3, fills in the
 * item's title and description, blanks every other field and opens dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio529485$18 implements Runnable {
    final Audio529485 owner;
    final AudioItem item;

    Audio529485$18(Audio529485 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Audio529485.access$5300(owner);
        Audio529485.access$5500(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio529485.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
