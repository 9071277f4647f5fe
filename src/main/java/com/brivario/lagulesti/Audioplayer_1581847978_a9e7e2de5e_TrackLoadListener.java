/*
 * Passes track-loading results to its Audioplayer_1581847978_a9e7e2de5e: loaded info goes with the
 * AudioItem to applyTrackInfo, and error messages are stored in loadError.
 */
package com.brivario.lagulesti;

final class Audioplayer_1581847978_a9e7e2de5e_TrackLoadListener
  implements TrackLoader.TrackLoadListener
{
  final Audioplayer_1581847978_a9e7e2de5e outer;
  final AudioItem item;

  Audioplayer_1581847978_a9e7e2de5e_TrackLoadListener(Audioplayer_1581847978_a9e7e2de5e outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    Audioplayer_1581847978_a9e7e2de5e.applyTrackInfo(this.outer, this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 record the message; any other code is ignored and loadError keeps its
    // previous value.
    switch (code)
    {
      case -1:
        this.outer.loadError = message;
        break;
      case -3:
        this.outer.loadError = message;
    }
  }
}
