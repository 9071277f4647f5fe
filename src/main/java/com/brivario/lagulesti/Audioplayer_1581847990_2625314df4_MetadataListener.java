/*
 * Handles metadata loaded for one AudioItem. It clears the old track info, fills the activity's
 * info fields and shows dialog 2. The title and source path come from the item, and the artist,
 * album and year come from the metadata.
 */
package com.brivario.lagulesti;

    final class Audioplayer_1581847990_2625314df4_MetadataListener implements MetadataListener
    {
        final AudioItem item;

        Audioplayer_1581847990_2625314df4_MetadataListener(Audioplayer_1581847990_2625314df4 activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackmetadata)
        {
            activity.removeDialog(3);
            Audioplayer_1581847990_2625314df4.clearTrackInfo(activity);
            activity.infoTitle = item.title;
            // When no metadata arrived, artist, album and year become empty strings rather than
            // keeping old values.
            if (trackmetadata != null)
            {
                activity.infoArtist = trackmetadata.artist;
                activity.infoAlbum = trackmetadata.album;
                activity.infoYear = trackmetadata.year;
            } else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoSource = item.path;
            // The fields are filled first, then populateTrackFields runs, and refreshViews runs
            // only after that, so the views show the new values.
            Audioplayer_1581847990_2625314df4.populateTrackFields(activity);
            activity.showingInfo = true;
            Audioplayer_1581847990_2625314df4.refreshViews(activity);
            activity.showDialog(2);
        }

        final Audioplayer_1581847990_2625314df4 activity;
    }
