/*
 * Receives the result of a stream-info lookup for one audio item. A result is passed to the
 * owner's showTrackInfo. Error codes -3 and -1 store the failing URL in lastBadUrl, and other
 * codes are ignored.
 */
package com.belsavia.full.ngono;

final class ShoutcastCallback implements StreamInfoTask.ResultListener {
    final Audio524372 outer;

    ShoutcastCallback(Audio524372 audio524372, AudioItem audioItem) {
        outer = audio524372;
        item = audioItem;
    }
    final AudioItem item;

    @Override // StreamInfoTask.ResultListener
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override // StreamInfoTask.ResultListener
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadUrl = url;
                break;
                default: break;
        }
    }
}
