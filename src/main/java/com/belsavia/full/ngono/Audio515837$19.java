/*
 * Removes dialog 3 from the owning Audio515837 and shows the unable_to_get_track_info string as a
 * toast, where 1 is Toast.LENGTH_LONG.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515837$19
  implements Runnable
{
  final Audio515837 audio;

  Audio515837$19(Audio515837 paramAudio515837)
  {
    this.audio = paramAudio515837;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
