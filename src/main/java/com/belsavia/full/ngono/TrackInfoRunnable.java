/*
 * Shows track info for one audio item when there is no lookup result. It removes dialog 3, clears
 * the current stream info task and starts the next one, sets the title and description with the
 * other fields empty, then shows dialog 2.
 */
package com.belsavia.full.ngono;

final class TrackInfoRunnable implements Runnable {
    final Audio524372 outer;

    TrackInfoRunnable(Audio524372 audio524372, AudioItem audioItem) {
        outer = audio524372;
        item = audioItem;
    }
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearStreamInfoTask();
        outer.startNextTrackInfoTask();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setTrackInfoLabels();
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
