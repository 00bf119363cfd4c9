/*
 * Closes dialog 3 and shows a long toast saying that track info couldn't be fetched.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio529485$19 implements Runnable {
    final Audio529485 owner;

    Audio529485$19(Audio529485 owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
