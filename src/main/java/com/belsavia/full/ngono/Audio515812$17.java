/*
 * Fills the enclosing screen's track-info fields from a TrackInfo result for one captured
 * AudioItem, then shows dialog 2 in place of dialog 3.
 */
package com.belsavia.full.ngono;

final class Audio515812$17
  implements TrackInfoListener
{
  final Audio515812 this$0;
  final AudioItem val$a;
  
  Audio515812$17(Audio515812 paramAudio515812, AudioItem paramAudioItem)
  {
    this$0 = paramAudio515812;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio515812.access$5300(this$0);
    this$0.trackInfoTitle = this.val$a.title;
    // A null result still shows the dialog, with artist, album and year blank; the title and
    // description always come from the item.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$a.description;
    Audio515812.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio515812.access$5500(this$0);
    this$0.showDialog(2);
  }
}
