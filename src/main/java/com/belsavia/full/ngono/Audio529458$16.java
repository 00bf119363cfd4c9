/*
 * Passes a stream info result for the captured audio item to showTrackInfo.
 */
package com.belsavia.full.ngono;

final class Audio529458$16 implements StreamInfoTask.ResultListener {
    final Audio529458 this$0;
    final AudioItem val$currentItem;

    Audio529458$16(Audio529458 audio529458, AudioItem audioItem) {
        this.this$0 = audio529458;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$currentItem, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int bad_html) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other error code is ignored.
        if (bad_html == -3 || bad_html == -1)
            this.this$0.lastBadHtml = html;
    }
}
