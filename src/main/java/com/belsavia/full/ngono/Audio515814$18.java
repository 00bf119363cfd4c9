/*
 * Fills the owning Audio515814's info fields from the AudioItem alone, clearing artist, album,
 * genre and comment, then sets infoReady and shows dialog 2 after removing dialog 3.
 */
package com.belsavia.full.ngono;

final class Audio515814$18 implements Runnable {
	final Audio515814	this$0;
	final AudioItem		item;

	Audio515814$18(Audio515814 audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);

		Audio515814.access$5300(this$0);

		Audio515814.access$5500(this$0);

		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = item.location;

		Audio515814.access$5100(this$0);

		this$0.infoReady = true;
		this$0.showDialog(2);

		return;
	}
}
