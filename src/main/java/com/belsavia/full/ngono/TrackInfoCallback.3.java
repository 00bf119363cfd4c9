/*
 * Handles a finished track-info lookup for one audio item. It removes dialog 3, clears the stream
 * info task, fills the owner's track-info fields from the result, starts the next lookup task and
 * shows dialog 2.
 */
package com.belsavia.full.ngono;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio524372 outer;

    TrackInfoCallback(Audio524372 audio524372, AudioItem audioItem) {
        outer = audio524372;
        item = audioItem;
    }
    final AudioItem item;

    @Override // TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearStreamInfoTask();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setTrackInfoLabels();
        outer.showingTrackInfo = true;

        outer.startNextTrackInfoTask();
        outer.showDialog(2);
    }
}
