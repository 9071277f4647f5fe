package com.brivario.lagulesti;

/**
 * Passes the track info results for one audio item on to the player.
 */
final class TrackLoadListenerForItem implements TrackLoader.TrackLoadListener {
    final Audioplayer_1581848005_09335bdbaf owner;

	final AudioItem item;

    TrackLoadListenerForItem(
			Audioplayer_1581848005_09335bdbaf owner,
			AudioItem item) {
        this.owner = owner;
		this.item = item;
	}

	/**
	 * Runs on the loader's thread, not the main thread.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Called with the item captured when this listener was created, not the one shown now.
		owner.handleTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these two codes store a message; any other error code is ignored here.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
            // onTrackInfoLoaded follows with null after this.
            owner.trackInfoError = message;
		}
	}
}
