/*
 * Forwards an ItemRequest dialog result for one AudioItem to the owning Audio515814 through
 * access$3300, and keeps a status message there only for two codes.
 */
package com.belsavia.full.ngono;

final class Audio515814$16 implements
		ItemRequest.DialogCallback {
	final Audio515814	this$0;
	final AudioItem		item;

	Audio515814$16(Audio515814 audio, AudioItem audioItem) {
		this$0 = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio515814.access$3300(this$0, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 keep the message.
		if (code != -3 && code != -1) {
			return;
		}
		this$0.statusMessage = message;
	}
}
