/*
 * Passes loaded track info for one AudioItem to the activity's static applyTrackInfo, and keeps an
 * error message for the activity.
 */
package com.brivario.lagulesti;

    final class Audioplayer_1581847990_2625314df4_TrackLoadListener implements TrackLoader.TrackLoadListener
    {
        final AudioItem item;

        Audioplayer_1581847990_2625314df4_TrackLoadListener(Audioplayer_1581847990_2625314df4 activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackinfo)
        {
            Audioplayer_1581847990_2625314df4.applyTrackInfo(activity, item, trackinfo);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 store the message; any other code leaves trackErrorMessage
            // unchanged.
            if (code == -3 || code == -1)
                activity.trackErrorMessage = message;
        }

        final Audioplayer_1581847990_2625314df4 activity;
    }
