package com.brivario.lagulesti;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1581847978_a9e7e2de5e$19
  implements Runnable
{
  final Audioplayer_1581847978_a9e7e2de5e finalOuter;

  Audioplayer_1581847978_a9e7e2de5e$19(Audioplayer_1581847978_a9e7e2de5e paramAudioplayer)
  {
    this.finalOuter = paramAudioplayer;
  }

  public final void run()
  {
    this.finalOuter.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.finalOuter, R.string.unable_to_get_track_info, 1).show();
  }
}
