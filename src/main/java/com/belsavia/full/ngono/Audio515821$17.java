/*
 * When track info arrives for one AudioItem, removes dialog 3, fills the owner's track-info fields
 * from the item and the result, and then shows dialog 2.
 */
package com.belsavia.full.ngono;

// Referenced classes of package com.belsavia.full.ngono:
//            TrackInfoListener, AudioItem, TrackInfo

final class Audio515821$17
    implements TrackInfoListener
{

    final Audio515821 audio;
    final AudioItem item;

    Audio515821$17(Audio515821 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio515821.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings instead of reading them.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio515821.access$5100(audio);
        // The flag is set before showDialog(2), so it is already true when that dialog opens.
        audio.showingTrackInfo = true;
        Audio515821.access$5500(audio);
        audio.showDialog(2);
    }
}
