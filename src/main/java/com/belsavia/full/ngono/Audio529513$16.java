/*
 * Receives the result of a Shoutcast info fetch for one captured item and passes successful info,
 * together with that item, to Audio529513.access$3300.
 */
package com.belsavia.full.ngono;

final class Audio529513$16 implements ShoutcastInfoFetcher.ResultListener {
	final Audio529513	this$0;
	final AudioItem	val$item;
	
	Audio529513$16(Audio529513 p1Audio529513, AudioItem p2AudioItem) {
		this$0 = p1Audio529513;
		val$item = p2AudioItem;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		Audio529513.access$3300(this$0, val$item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String lastBadHtml, int errorCode) {
		// Only error codes -3 and -1 store the bad HTML on the activity; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this$0.lastBadHtml = lastBadHtml;
				break;
		}
	}
}
