/*
 * Callback that passes a dialog's result to access$3300 on the owner and stores the message text
 * for codes -3 and -1.
 */
package com.belsavia.full.ngono;

final class Audio515818$16 implements DialogHost.DialogCallback {
	final Audio515818 owner;
	final AudioItem item;
	
	Audio515818$16(Audio515818 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ItemResult itemresult) {
		Audio515818.access$3300(owner, item, itemresult);
	}

	@Override
	public final void onMessage(String s, int i) {
		switch (i) {
			default:
				break;
			case -3:
			case -1:
				// Any other code leaves lastBadHtml unchanged.
				owner.lastBadHtml = s;
				break;
		}
	}
}
