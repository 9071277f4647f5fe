package com.brivario.lagulesti;

    /**
     * Fallback that opens the same info dialog as the metadata path, with only title and source
     * filled in.
     */
    final class Audioplayer_1581847990_2625314df4$18
        implements Runnable
    {
        final AudioItem item;

        Audioplayer_1581847990_2625314df4$18(Audioplayer_1581847990_2625314df4 activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audioplayer_1581847990_2625314df4.access$5300(activity);
            // Runs before the fields are set, unlike the metadata path, which calls it after
            // access$5100. Keep this order in mind when reordering either path.
            Audioplayer_1581847990_2625314df4.access$5500(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoSource = item.path;
            Audioplayer_1581847990_2625314df4.access$5100(activity);
            activity.showingInfo = true;
            activity.showDialog(2);
        }

        final Audioplayer_1581847990_2625314df4 activity;
    }
