/*
 * Fills the owning Audio515837's track-info fields when a TrackInfo lookup for an item completes,
 * then removes dialog 3 and shows dialog 2. Title and description always come from the AudioItem.
 * Artist, album and year come from the result, or become empty strings when it is null, and the
 * Shoutcast field is always cleared.
 */
package com.belsavia.full.ngono;

final class Audio515837$17
  implements TrackInfoListener
{
  final Audio515837 audio;
  final AudioItem item;

  Audio515837$17(Audio515837 paramAudio515837, AudioItem paramAudioItem)
  {
    this.audio = paramAudio515837;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio515837.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio515837.access$5100(this.audio);
    // showingTrackInfo is set before showDialog, so the flag is already true when dialog 2 is
    // shown.
    this.audio.showingTrackInfo = true;
    Audio515837.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
