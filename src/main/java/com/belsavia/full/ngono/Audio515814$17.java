/*
 * Fills the owning Audio515814's info fields from an ItemInfo for one AudioItem, using empty
 * artist, album and genre when the info is null, then sets infoReady and shows dialog 2 after
 * removing dialog 3.
 */
package com.belsavia.full.ngono;

final class Audio515814$17 implements
		InfoCallback {
	final Audio515814	this$0;
	final AudioItem		item;

	Audio515814$17(Audio515814 audio, AudioItem audioItem) {
		this$0 = audio;
		item = audioItem;
	}

	@Override
	public final void onInfo(ItemInfo iteminfo) {

		this$0.removeDialog(3);

		Audio515814.access$5300(this$0);

		this$0.infoTitle = item.title;

		if (iteminfo != null) {
			this$0.infoArtist = iteminfo.artist;
			this$0.infoAlbum = iteminfo.album;
			this$0.infoGenre = iteminfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}

		this$0.infoComment = "";
		this$0.infoLocation = item.location;

		Audio515814.access$5100(this$0);

		this$0.infoReady = true;

		Audio515814.access$5500(this$0);

		this$0.showDialog(2);

		return;

	}
}
