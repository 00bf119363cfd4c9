/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained, using the
 * owning Audio515826 as the context.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515826$19 implements Runnable {

    Audio515826$19(Audio515826 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(
        		this$0, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG
        		)
        		.show();
    }

    final Audio515826	this$0;
}
