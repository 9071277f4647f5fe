/*
 * Runnable that removes the activity's managed dialog 3 and shows a long toast with the
 * unable_to_get_track_info string; it holds only the activity it acts on.
 */
package com.brivario.lagulesti;

import android.widget.Toast;

    final class Audioplayer_1581847990_2625314df4_ErrorRunnable
        implements Runnable
    {

        Audioplayer_1581847990_2625314df4_ErrorRunnable(Audioplayer_1581847990_2625314df4 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1581847990_2625314df4 activity;
    }
