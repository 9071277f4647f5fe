package com.brivario.lagulesti;

/**
 * An implementation of the {@link MetadataListener metadata listener}
 * which accompanies an instance of {@link AudioPlayer}
 * 
 * 
 * @see AudioPlayerTrackLoadListener
 *
 */
final class AudioPlayerMetadataListener implements MetadataListener {
	final AudioPlayer audioPlayer;
	final AudioItem item;
	
	/**
	 * Construct a new instance of the listener associated with the enclosing audio player.
	 * 
	 * @param audioPlayer the enclosing audio player object
	 * @param item the audio item whose track info is requested
	 */
	AudioPlayerMetadataListener(AudioPlayer audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown, so the track info replaces the progress
	 * dialog.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Progress dialog
		audioPlayer.removeDialog(3);
		// Further track results are ignored once metadata arrives so they cannot overwrite what is
		// shown.
		audioPlayer.ignoreTracks();
		audioPlayer.infoItemTitle = item.title;
		if (metadata != null) {
			audioPlayer.infoArtist = metadata.artist;
			audioPlayer.infoTitle = metadata.title;
			audioPlayer.infoAlbum = metadata.album;
		} else {
			audioPlayer.infoArtist = "";
			audioPlayer.infoTitle = "";
			audioPlayer.infoAlbum = "";
		}
		audioPlayer.infoComment = "";
		audioPlayer.infoItemDescription = item.description;
		audioPlayer.displayTrackInfo();
		audioPlayer.trackInfoReady = true;
		audioPlayer.ignoreMetadata();
		// Track info dialog
		audioPlayer.showDialog(2);
	}
}
