/*
 * When track details arrive, closes dialog 3, fills the owner's track fields from the item and
 * from the info (left blank if the info is null), then shows dialog 2.
 */
package com.belsavia.full.ngono;

final class Audio515818$17 implements InfoCallback {
	final Audio515818 owner;
	final AudioItem item;
	
	Audio515818$17(Audio515818 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onInfo(ItemInfo iteminfo) {
		owner.removeDialog(3);
		Audio515818.access$5300(owner);
		owner.trackTitleInfo = item.title;
		if (iteminfo != null) {
			owner.trackArtist = iteminfo.artist;
			owner.trackAlbum = iteminfo.album;
			owner.trackYear = iteminfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// The Shoutcast field is always cleared, because a playlist item has no stream metadata.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio515818.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio515818.access$5500(owner);
		owner.showDialog(2);
	}
}
