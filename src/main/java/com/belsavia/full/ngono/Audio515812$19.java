/*
 * Closes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, saying track info is
 * unavailable.
 */
package com.belsavia.full.ngono;

import android.widget.Toast;

final class Audio515812$19
  implements Runnable
{
  final Audio515812 this$0;
  
  Audio515812$19(Audio515812 paramAudio515812)
  {
    this$0 = paramAudio515812;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
