package com.brivario.lagulesti;

/**
 * An implementation of the {@link TrackLoader.TrackLoadListener track load listener}
 * which accompanies an instance of {@link AudioPlayer}
 * 
 * 
 * @see AudioPlayerMetadataListener
 *
 */
final class AudioPlayerTrackLoadListener implements TrackLoader.TrackLoadListener {
	final AudioPlayer audioPlayer;
	final AudioItem item;
	
	/**
	 * Construct a new instance of the listener associated with the enclosing audio player.
	 * 
	 * @param audioPlayer the enclosing audio player object
	 * @param item the audio item whose track info is requested
	 */
	AudioPlayerTrackLoadListener(AudioPlayer audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audioPlayer.loadTrackInfo(item,trackInfo);
	}

	/**
	 * Only errno -1 and -3 store their message; other errors leave trackInfoError unchanged.
	 */
	@Override
	public final void onError(String error,int errno) {
		// Only these two error codes keep their message
		if (errno == -3 || errno == -1) {
			audioPlayer.trackInfoError = error;
		}
	}
}
