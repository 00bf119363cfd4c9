/*
 * Closes dialog 3 and shows a long toast saying track information could not be retrieved.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio529471$19 implements Runnable {

    Audio529471$19(final Audio529471 paramMainActivity) {
        outer = paramMainActivity;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio529471 outer;
}
