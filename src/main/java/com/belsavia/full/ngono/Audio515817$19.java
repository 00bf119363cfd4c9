/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515817$19 implements Runnable {
    final Audio515817 activity;
    
    Audio515817$19(Audio515817 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
