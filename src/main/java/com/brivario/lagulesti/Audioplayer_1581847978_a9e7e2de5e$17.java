package com.brivario.lagulesti;

/**
 * Metadata callback that fills the player's track fields and shows dialog 2 after dismissing
 * dialog 3.
 */
final class Audioplayer_1581847978_a9e7e2de5e$17
  implements MetadataListener
{
  final Audioplayer_1581847978_a9e7e2de5e outer;
  final AudioItem item;

  Audioplayer_1581847978_a9e7e2de5e$17(Audioplayer_1581847978_a9e7e2de5e paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata tm)
  {
    this.outer.removeDialog(3);
    Audioplayer_1581847978_a9e7e2de5e.clearTrackInfo(this.outer);
    this.outer.trackTitle = this.item.title;
    // Without metadata the artist, album and extra fields are blanked so old values from a
    // previous track don't remain.
    if (tm != null)
    {
      this.outer.trackArtist = tm.artist;
      this.outer.trackAlbum = tm.album;
      this.outer.trackExtra = tm.extra;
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
    // Set after the fields are filled so a refresh sees complete data.
    this.outer.trackInfoReady = true;
    Audioplayer_1581847978_a9e7e2de5e.refreshViews(this.outer);
    this.outer.showDialog(2);
  }
}
