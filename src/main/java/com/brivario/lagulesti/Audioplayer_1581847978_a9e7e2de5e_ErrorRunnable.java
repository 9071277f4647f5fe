/*
 * Runs on the UI thread after a failed track load: it removes the progress dialog 3 and shows a
 * long toast.
 */
package com.brivario.lagulesti;

import android.widget.Toast;

final class Audioplayer_1581847978_a9e7e2de5e_ErrorRunnable
  implements Runnable
{
  final Audioplayer_1581847978_a9e7e2de5e outer;

  Audioplayer_1581847978_a9e7e2de5e_ErrorRunnable(Audioplayer_1581847978_a9e7e2de5e outer)
  {
    this.outer = outer;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
