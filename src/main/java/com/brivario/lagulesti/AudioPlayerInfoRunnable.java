package com.brivario.lagulesti;

/**
 * A {@link Runnable runnable} which accompanies an instance of {@link AudioPlayer}
 * responsible for showing the track info dialog for an item without metadata.
 * 
 */
final class AudioPlayerInfoRunnable implements Runnable {
	final AudioPlayer audioPlayer;
	final AudioItem item;
	
	/**
	 * Construct a new instance of the runnable associated with the enclosing audio player.
	 * 
	 * @param audioPlayer the enclosing audio player object
	 * @param item the audio item whose track info is requested
	 */
	AudioPlayerInfoRunnable(AudioPlayer audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Progress dialog
		audioPlayer.removeDialog(3);
		audioPlayer.ignoreTracks();
		audioPlayer.ignoreMetadata();
		audioPlayer.infoItemTitle = item.title;
		audioPlayer.infoArtist = "";
		audioPlayer.infoTitle = "";
		audioPlayer.infoAlbum = "";
		audioPlayer.infoComment = "";
		audioPlayer.infoItemDescription = item.description;
		audioPlayer.displayTrackInfo();
		// trackInfoReady is set only after displayTrackInfo has filled the fields.
		audioPlayer.trackInfoReady = true;
		// Track info dialog
		audioPlayer.showDialog(2);
	}
}
