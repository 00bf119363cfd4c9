/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

// Referenced classes of package com.belsavia.full.ngono:
//            R

final class Audio515821$19
    implements Runnable
{

    final Audio515821 audio;

    Audio515821$19(Audio515821 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
