/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and Shoutcast blank.
 */
package com.belsavia.full.ngono;

final class Audio515818$18 implements Runnable {
	final Audio515818 owner;
	final AudioItem item;
	
	Audio515818$18(Audio515818 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio515818.access$5300(owner);
		Audio515818.access$5500(owner);
		owner.trackTitleInfo = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio515818.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
