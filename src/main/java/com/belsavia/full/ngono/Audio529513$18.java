/*
 * Shows dialog 2 for the captured item with only its title and description, clearing the artist,
 * album, year and Shoutcast fields.
 */
package com.belsavia.full.ngono;

final class Audio529513$18 implements Runnable {
	final Audio529513	this$0;
	final AudioItem	val$item;
	
	Audio529513$18(Audio529513 p1Audio529513, AudioItem p2AudioItem) {
		this$0 = p1Audio529513;
		val$item = p2AudioItem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio529513.access$5300(this$0);
		// Unlike the listener in Audio529513$17, access$5500 runs here before the fields are set.
		Audio529513.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio529513.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
