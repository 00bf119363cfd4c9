/*
 * Fills Audio515819's track-info fields from the received info and the captured item, then marks
 * track info as showing and opens dialog 2.
 */
package com.belsavia.full.ngono;

	final class Audio515819$17 implements InfoCallback {
		final Audio515819 this$0;
	final AudioItem item;
	
	Audio515819$17(Audio515819 audio,AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}
	
		@Override
		public final void onInfoReceived(ItemInfo i) {
			this$0.removeDialog(3);
			Audio515819.access$5300(this$0);
			this$0.trackInfoTitle = this.item.title;
			if (i != null) {
				this$0.trackInfoArtist = i.artist;
				this$0.trackInfoAlbum = i.album;
				this$0.trackInfoYear = i.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			// Cleared in both branches, so no earlier Shoutcast value is shown.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = this.item.description;
			Audio515819.access$5100(this$0);
			this$0.showingTrackInfo = true;
			Audio515819.access$5500(this$0);
			this$0.showDialog(2);
		}
	}
