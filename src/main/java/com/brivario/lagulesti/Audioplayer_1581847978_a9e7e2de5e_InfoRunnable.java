/*
 * Runs on the UI thread when a track has no metadata. It closes the progress dialog and fills the
 * track fields with the item's title and path, leaving the other fields blank, before showing
 * dialog 2.
 */
package com.brivario.lagulesti;

final class Audioplayer_1581847978_a9e7e2de5e_InfoRunnable
  implements Runnable
{
  final Audioplayer_1581847978_a9e7e2de5e outer;
  final AudioItem item;

  Audioplayer_1581847978_a9e7e2de5e_InfoRunnable(Audioplayer_1581847978_a9e7e2de5e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    // This stops later load and metadata results from replacing what is about to be shown.
    Audioplayer_1581847978_a9e7e2de5e.clearTrackInfo(this.outer);
    Audioplayer_1581847978_a9e7e2de5e.refreshViews(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackExtra = "";
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1581847978_a9e7e2de5e.populateTrackFields(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
