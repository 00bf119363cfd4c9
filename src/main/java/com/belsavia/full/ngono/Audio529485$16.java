/*
 * Listener for one item's stream info: it records the URL on error codes -3 and -1 and passes any
 * info it gets, together with the item, to the owner.
 */
package com.belsavia.full.ngono;

final class Audio529485$16 implements StreamInfoTask.ResultListener {
    final Audio529485 owner;
    final AudioItem item;

    Audio529485$16(Audio529485 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.belsavia.full.ngono.StreamInfoTask.ResultListener
    public final void onError(String probablyUrl, int errorCode) {
        // Other error codes leave lastFailedUrl unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastFailedUrl = probablyUrl;
        }
    }

    @Override // com.belsavia.full.ngono.StreamInfoTask.ResultListener
    public final void onInfo(ShoutcastInfo info) {
        Audio529485.access$3300(owner, this.item, info);
    }
}
