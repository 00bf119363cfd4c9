/*
 * Callback that keeps the outer Audio515825 and one AudioItem and handles the result of a
 * ShoutcastInfoLoader request. A result is passed back to the outer object together with the kept
 * item.
 */
package com.belsavia.full.ngono;

final class Audio515825$16 implements ShoutcastInfoLoader.ResultListener {
    final /* synthetic */ Audio515825 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio515825$16(Audio515825 audio515825, AudioItem i) {
        this.this$0 = audio515825;
        this.val$audioItem = i;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio515825.access$3300(this.this$0, this.val$audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Codes -3 and -1 store the message in lastBadHtml; -2 and all other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = message;
                return;
            case -2:
            default:
                return;
        }
    }
}
