/*
 * Fills the activity's track-info fields from one audio item and the looked-up track details,
 * closes dialog 3 and opens dialog 2 to show them.
 */
package com.belsavia.full.ngono;

final class Audio529471$17 implements TrackInfoListener {

    final AudioItem item;

    Audio529471$17(
            final Audio529471 paramMainActivity,
            final AudioItem paramAudioItem) {
        outer = paramMainActivity;
        item = paramAudioItem;
    }

    @Override
	public final void onTrackInfo(final TrackInfo ti) {
        outer.removeDialog(3);
        Audio529471.access$5300(outer);

        outer.trackInfoTitle = item.title;

        // With no track details, artist, album and year are set to empty strings rather than left
        // holding the previous track's values.
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Audio529471.access$5100(outer);
        // All fields and the showingTrackInfo flag are assigned before showDialog(2) is called, so
        // dialog 2 is opened only after they hold this item's values.
        outer.showingTrackInfo = true;
        Audio529471.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio529471 outer;
}
