package com.brivario.lagulesti;

/**
 * The player side that the playlist managers tell about playlists. It keeps the playlist it was
 * last told of.
 */
public class AudioService {
	/**
	 * volatile, so a playlist set on a manager's worker thread is seen on other threads.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
