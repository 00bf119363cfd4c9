/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio529458$19 implements Runnable {
    final Audio529458 this$0;

    Audio529458$19(Audio529458 audio529458) {
        this.this$0 = audio529458;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
