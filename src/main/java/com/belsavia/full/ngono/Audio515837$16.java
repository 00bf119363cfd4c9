/*
 * Listens for stream info about one AudioItem. On success it passes the info and the item to the
 * owning Audio515837 through access$3300. On error code -3 or -1 it stores the error string in
 * lastBadHtml; other codes change nothing.
 */
package com.belsavia.full.ngono;

final class Audio515837$16
  implements StreamInfoTask.ResultListener
{
  final Audio515837 audio;
  final AudioItem item;

  Audio515837$16(Audio515837 paramAudio515837, AudioItem paramAudioItem)
  {
    this.audio = paramAudio515837;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfo(ShoutcastInfo paramShoutcastInfo)
  {
    Audio515837.access$3300(this.audio, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
