/*
 * Fills the track info fields from the result and the captured item, refreshes them, then removes
 * dialog 3 and shows dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio529458$17 implements TrackInfoListener {
    final Audio529458 this$0;
    final AudioItem val$currentItem;

    Audio529458$17(Audio529458 audio529458, AudioItem audioItem) {
        this.this$0 = audio529458;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        // A null result is accepted: artist, album and year are then set to empty strings.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // Cleared because this callback carries no stream info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateRefreshProgress();
        this.this$0.showDialog(2);
    }
}
