/*
 * Shows dialog 2 for one audio item using only its title and description, with artist, album, year
 * and shoutcast fields blanked, after closing dialog 3.
 */
package com.belsavia.full.ngono;

final class Audio529471$18 implements Runnable {

    final AudioItem item;

    Audio529471$18(
            final Audio529471 paramMainActivity,
            final AudioItem paramAudioItem) {
        outer = paramMainActivity;
        item = paramAudioItem;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        Audio529471.access$5300(outer);
        // Unlike the track-info listener, this calls access$5500 before the fields are filled and
        // before showingTrackInfo is set.
        Audio529471.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio529471.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio529471 outer;
}
