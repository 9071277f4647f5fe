package com.brivario.lagulesti;

    /**
     * Receives load results for a single item and passes a loaded track back to the activity.
     */
    final class Audioplayer_1581847990_2625314df4$16 implements TrackLoader.TrackLoadListener
    {
        final AudioItem item;

        Audioplayer_1581847990_2625314df4$16(Audioplayer_1581847990_2625314df4 activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackinfo)
        {
            Audioplayer_1581847990_2625314df4.access$3300(activity, item, trackinfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 store the message. Every other code is ignored here.
            if (i == -3 || i == -1)
                activity.trackErrorMessage = s;
        }

        final Audioplayer_1581847990_2625314df4 activity;
    }
