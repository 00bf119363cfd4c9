/*
 * Relays the outcome of a stream-info lookup for one captured AudioItem back to the enclosing
 * Audio515812.
 */
package com.belsavia.full.ngono;

final class Audio515812$16
  implements StreamInfoTask.ResultListener
{
  final Audio515812 this$0;
  final AudioItem val$a;
  
  Audio515812$16(Audio515812 paramAudio515812, AudioItem paramAudioItem)
  {
    this$0 = paramAudio515812;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Audio515812.access$3300(this$0, this.val$a, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; every other code is
    // ignored.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this$0.lastBadHtml = paramString;
  }
}
