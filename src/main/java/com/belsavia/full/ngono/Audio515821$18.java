/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description, clearing
 * the artist, album, year and Shoutcast fields.
 */
package com.belsavia.full.ngono;

// Referenced classes of package com.belsavia.full.ngono:
//            AudioItem

final class Audio515821$18
    implements Runnable
{

    final Audio515821 audio;
    final AudioItem item;

    Audio515821$18(Audio515821 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio515821.access$5300(audio);
        // Unlike Audio515821$17, access$5500 runs here before the fields are set, not after
        // access$5100.
        Audio515821.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio515821.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
