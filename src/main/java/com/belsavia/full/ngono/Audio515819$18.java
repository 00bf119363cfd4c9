/*
 * Runnable that shows dialog 2 with only the captured item's title and description, blanking
 * artist, album, year and Shoutcast.
 */
package com.belsavia.full.ngono;

	final class Audio515819$18 implements java.lang.Runnable {
		final Audio515819 this$0;
		final AudioItem item;
		
		Audio515819$18(Audio515819 audio,AudioItem item) {
			this.this$0 = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Audio515819.access$5300(this$0);
			// Unlike Audio515819$17, access$5500 runs here before the fields are set rather than
			// after.
			Audio515819.access$5500(this$0);
			this$0.trackInfoTitle = this.item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = this.item.description;
			Audio515819.access$5100(this$0);
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
