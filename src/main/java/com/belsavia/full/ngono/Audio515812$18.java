/*
 * Shows the track-info dialog for a captured AudioItem with only its title and description, all
 * other fields blank, after removing dialog 3.
 */
package com.belsavia.full.ngono;

final class Audio515812$18
  implements Runnable
{
  final Audio515812 this$0;
  final AudioItem val$a;
  
  Audio515812$18(Audio515812 paramAudio515812, AudioItem paramAudioItem)
  {
    this$0 = paramAudio515812;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio515812.access$5300(this$0);
    // Unlike the TrackInfoListener path, access$5500 runs here before the fields are filled and
    // before showingTrackInfo is set.
    Audio515812.access$5500(this$0);
    this$0.trackInfoTitle = this.val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$a.description;
    Audio515812.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
