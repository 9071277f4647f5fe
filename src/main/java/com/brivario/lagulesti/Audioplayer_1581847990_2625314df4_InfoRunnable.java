package com.brivario.lagulesti;

    /**
     * Fallback that opens the same info dialog as the metadata path, with only title and source
     * filled in.
     */
    final class Audioplayer_1581847990_2625314df4_InfoRunnable
        implements Runnable
    {
        final AudioItem item;

        Audioplayer_1581847990_2625314df4_InfoRunnable(Audioplayer_1581847990_2625314df4 activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audioplayer_1581847990_2625314df4.clearTrackInfo(activity);
            // Runs before the fields are set, unlike the metadata path, which calls it after
            // populateTrackFields. Keep this order in mind when reordering either path.
            Audioplayer_1581847990_2625314df4.refreshViews(activity);
            activity.infoTitle = item.title;
            // Every field but title and source is blanked, so values from an earlier item are not
            // shown.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoSource = item.path;
            Audioplayer_1581847990_2625314df4.populateTrackFields(activity);
            // Set before showDialog(2), in the same order as the metadata path.
            activity.showingInfo = true;
            activity.showDialog(2);
        }

        final Audioplayer_1581847990_2625314df4 activity;
    }
