package com.brivario.lagulesti;

import android.widget.Toast;

/**
 * A {@link Runnable runnable} which accompanies an instance of {@link AudioPlayer}
 * responsible for reporting that the track info could not be retrieved.
 * 
 */
final class AudioPlayerErrorRunnable implements Runnable {
	final AudioPlayer audioPlayer;
	
	/**
	 * Construct a new instance of the runnable associated with the enclosing audio player.
	 * 
	 * @param audioPlayer the enclosing audio player object
	 */
	AudioPlayerErrorRunnable(AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}
	
	@Override
	public final void run() {
		// Progress dialog
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
