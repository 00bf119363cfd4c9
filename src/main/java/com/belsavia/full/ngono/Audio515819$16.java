/*
 * Callback that passes a resolved result, with the item captured at construction, to Audio515819,
 * and keeps error text for some codes.
 */
package com.belsavia.full.ngono;

	final class Audio515819$16 implements ItemResolver.DialogCallback {
		final Audio515819 this$0;
	final AudioItem item;
	
	Audio515819$16(Audio515819 audio,AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}
	
		@Override
		public final void onResult(ItemResult result) {
			Audio515819.access$3300(this.this$0,this.item,result);
		}
	
		@Override
		public final void onError(String s,int i) {
			// Only error codes -3 and -1 keep the text
			if (i == -3 || i == -1) {
				// Other codes leave lastBadHtml untouched, so it still holds text from the latest
				// -3 or -1 error.
				this.this$0.lastBadHtml = s;
			}
		}
	}
