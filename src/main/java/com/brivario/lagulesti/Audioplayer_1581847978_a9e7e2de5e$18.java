package com.brivario.lagulesti;

/**
 * Fallback that shows dialog 2 using only the item's title and path when no metadata is available.
 */
final class Audioplayer_1581847978_a9e7e2de5e$18
  implements Runnable
{
  final Audioplayer_1581847978_a9e7e2de5e finalOuter;
  final AudioItem item;

  Audioplayer_1581847978_a9e7e2de5e$18(Audioplayer_1581847978_a9e7e2de5e paramAudioplayer, AudioItem paramAudioItem)
  {
    this.finalOuter = paramAudioplayer;
    this.item = paramAudioItem;
  }

  public final void run()
  {
    this.finalOuter.removeDialog(3);
    Audioplayer_1581847978_a9e7e2de5e.clearTrackInfo(this.finalOuter);
    // Views refresh while the fields are still cleared; the new title and path are filled in
    // afterward.
    Audioplayer_1581847978_a9e7e2de5e.refreshViews(this.finalOuter);
    this.finalOuter.trackTitle = this.item.title;
    this.finalOuter.trackArtist = "";
    this.finalOuter.trackAlbum = "";
    this.finalOuter.trackExtra = "";
    this.finalOuter.trackComment = "";
    this.finalOuter.trackPath = this.item.path;
    Audioplayer_1581847978_a9e7e2de5e.populateTrackFields(this.finalOuter);
    this.finalOuter.trackInfoReady = true;
    this.finalOuter.showDialog(2);
  }
}
