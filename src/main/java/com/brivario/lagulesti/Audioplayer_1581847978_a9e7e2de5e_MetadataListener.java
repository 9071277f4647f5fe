/*
 * Fills the track-info fields of its Audioplayer_1581847978_a9e7e2de5e once a track's metadata has
 * loaded. It clears the old info, takes the title and path from the AudioItem and the artist,
 * album and extra from the metadata, then populates the fields, marks the info ready and refreshes
 * the views before showing a dialog.
 */
package com.brivario.lagulesti;

final class Audioplayer_1581847978_a9e7e2de5e_MetadataListener
  implements MetadataListener
{
  final Audioplayer_1581847978_a9e7e2de5e outer;
  final AudioItem item;

  Audioplayer_1581847978_a9e7e2de5e_MetadataListener(Audioplayer_1581847978_a9e7e2de5e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed before any field changes, and dialog 2 is shown only after
    // trackInfoReady is set.
    this.outer.removeDialog(3);
    Audioplayer_1581847978_a9e7e2de5e.clearTrackInfo(this.outer);
    this.outer.trackTitle = this.item.title;
    // Null metadata leaves artist, album and extra as empty strings, not null; the comment is
    // always cleared.
    if (metadata != null)
    {
      this.outer.trackArtist = metadata.artist;
      this.outer.trackAlbum = metadata.album;
      this.outer.trackExtra = metadata.extra;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackExtra = "";
    }
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1581847978_a9e7e2de5e.populateTrackFields(this.outer);
    this.outer.trackInfoReady = true;
    Audioplayer_1581847978_a9e7e2de5e.refreshViews(this.outer);
    this.outer.showDialog(2);
  }
}
