/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515825$19 implements Runnable {
    final /* synthetic */ Audio515825 this$0;

    Audio515825$19(Audio515825 audio515825) {
        this.this$0 = audio515825;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
