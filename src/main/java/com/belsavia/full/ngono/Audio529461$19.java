/*
 * Removes dialog 3 on the outer object and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio529461$19 implements Runnable
{
    final Audio529461 this$0;

    Audio529461$19(final Audio529461 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
