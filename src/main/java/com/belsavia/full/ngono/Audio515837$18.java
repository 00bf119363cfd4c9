/*
 * Fills the owning Audio515837's track-info fields from the AudioItem alone, leaving artist,
 * album, year and Shoutcast empty, then removes dialog 3 and shows dialog 2. Unlike the TrackInfo
 * listener, it calls access$5500 before the fields are set rather than after.
 */
package com.belsavia.full.ngono;

final class Audio515837$18
  implements Runnable
{
  final Audio515837 audio;
  final AudioItem item;

  Audio515837$18(Audio515837 paramAudio515837, AudioItem paramAudioItem)
  {
    this.audio = paramAudio515837;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio515837.access$5300(this.audio);
    Audio515837.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio515837.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
