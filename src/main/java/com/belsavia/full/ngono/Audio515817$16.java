/*
 * Receives stream-info results for one AudioItem and forwards successful ones to the Audio515817
 * activity.
 */
package com.belsavia.full.ngono;

final class Audio515817$16 implements StreamInfoTask.ResultListener {
    final Audio515817  activity;
    final AudioItem    item;
    
    Audio515817$16(Audio515817 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(ShoutcastInfo si)
    {
        Audio515817.access$3300(activity, item, si);
    }
    
    @Override
    public final void onFailure(String lastTrackUrl, int responseCode) {
        // Only codes -3 and -1 record the failing track URL on the activity; any other code is
        // ignored.
        switch (responseCode) {
        case -3:
        case -1:
            activity.lastTrackUrl = lastTrackUrl;
            break;
        }
    }
}
