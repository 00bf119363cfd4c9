/*
 * Receives a stream-info lookup for one audio item, handing a result to the activity together with
 * that item and remembering the URL when the lookup fails with code -3 or -1.
 */
package com.belsavia.full.ngono;

final class Audio529471$16 implements StreamInfoTask.ResultListener {

    final AudioItem item;

    Audio529471$16(
            final Audio529471 paramMainActivity,
            final AudioItem itemParameter) {
        outer = paramMainActivity;
        item = itemParameter;
    }

    @Override
	public final void onResult(final ShoutcastInfo si) {
        Audio529471.access$3300(outer, item, si);
    }

    @Override
	public final void onError(final String url, final int errno) {
        // Only these two codes record the URL as lastBadUrl; any other error code leaves it
        // unchanged.
        if (errno == -3 || errno == -1) {
            outer.lastBadUrl = url;
        }
    }

    final Audio529471 outer;
}
