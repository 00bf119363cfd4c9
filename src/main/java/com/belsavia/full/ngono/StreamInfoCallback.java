package com.belsavia.full.ngono;

final class StreamInfoCallback
    implements StreamInfoTask.ResultListener
{

    final Audio515937 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message; every other code is ignored.
        if (i != -3 && i != -1)
            return;
        this$0.lastBadHtml = s;
    }

    StreamInfoCallback(Audio515937 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
