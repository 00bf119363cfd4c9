/*
 * Runnable that removes dialog 3 on its activity and shows a toast with the
 * unable_to_get_track_info message.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515937$19
    implements Runnable
{

    final Audio515937 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio515937$19(Audio515937 audio)
    {
        this$0 = audio;
    }
}
