package com.brivario.lagulesti;

import android.widget.Toast;

    /**
     * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
     */
    final class Audioplayer_1581847990_2625314df4$19
        implements Runnable
    {

        Audioplayer_1581847990_2625314df4$19(Audioplayer_1581847990_2625314df4 audioplayer_1581847990_2625314df4)
        {
            this.activity = audioplayer_1581847990_2625314df4;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // The value 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

        final Audioplayer_1581847990_2625314df4 activity;
    }
