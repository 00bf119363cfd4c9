/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio524372 outer;

    UnableToGetInfoRunnable(Audio524372 audio524372) {
        outer = audio524372;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
