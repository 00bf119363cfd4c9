/*
 * Shows dialog 2 for the captured item with only its title and description, clearing artist,
 * album, year and shoutcast fields after removing dialog 3 and stopping the title blink.
 */
package com.belsavia.full.ngono;

final class Audio529458$18 implements Runnable {
  final Audio529458 this$0;
  final AudioItem val$currentItem;

  Audio529458$18(Audio529458 audio529458, AudioItem audioItem) {
    this.this$0 = audio529458;
    this.val$currentItem = audioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.stopTitleBlink();
    this.this$0.updateRefreshProgress();
    this.this$0.trackInfoTitle = this.val$currentItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentItem.description;
    this.this$0.refreshTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
