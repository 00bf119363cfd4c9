/*
 * Receives the result of a stream-info lookup for one AudioItem and hands it, with the owning
 * Audio515821, to access$3300.
 */
package com.belsavia.full.ngono;

// Referenced classes of package com.belsavia.full.ngono:
//            StreamInfoTask, AudioItem, ShoutcastInfo

final class Audio515821$16
    implements StreamInfoTask.ResultListener
{

    final Audio515821 audio;
    final AudioItem item;

    Audio515821$16(Audio515821 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        Audio515821.access$3300(audio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored, and
        // HTML stored earlier stays.
        if (code == -3 || code == -1)
            audio.lastBadHtml = html;
    }
}
