/*
 * Passes a StreamInfoTask's outcome for one item to Audio515937: the status goes to showTrackInfo,
 * and the url of a bad page or a url with no status is kept in lastBadHtml.
 */
package com.belsavia.full.ngono;

final class StreamInfoCallback
    implements StreamInfoTask.ResultListener
{

    final Audio515937 activity;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the message; every other code is ignored.
        if (errorCode != -3 && errorCode != -1)
            return;
        // The task calls onResult with the empty status right after this.
        activity.lastBadHtml = url;
    }

    StreamInfoCallback(Audio515937 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
