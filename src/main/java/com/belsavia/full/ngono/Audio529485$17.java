/*
 * Fills the owner's track-info fields for one item and opens dialog 2 after closing dialog 3.
 * Title and description always come from the item, while artist, album and year come from the
 * result, or are blank when it is null.
 */
package com.belsavia.full.ngono;

final class Audio529485$17 implements TrackInfoListener {
    final Audio529485 owner;
    final AudioItem item;

    Audio529485$17(Audio529485 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.belsavia.full.ngono.TrackInfoListener
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio529485.access$5300(owner);
        owner.trackInfoTitle = this.item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio529485.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio529485.access$5500(owner);
        // Every field is set before the dialog opens, so it shows the new values.
        owner.showDialog(2);
    }
}
