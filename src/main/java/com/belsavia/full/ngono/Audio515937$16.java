package com.belsavia.full.ngono;

final class Audio515937$16
    implements ShoutcastReader.ShoutcastListener
{

    final Audio515937 this$0;
    final AudioItem val$item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio515937.access$3300(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message; every other code is ignored.
        if (i != -3 && i != -1)
            return;
        this$0.lastBadHtml = s;
    }

    Audio515937$16(Audio515937 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
