package com.brivario.lagulesti;

/**
 * One track of a playlist.
 */
public class AudioItem {
	String title;
	String description;
	/**
	 * The address of the track's audio file, which is also its key in the audio cache.
	 */
	String path;
	/**
	 * The track's entry in the playlist's track types array.
	 */
	String type;

	/**
	 * path is the cache key, so items with the same path share one cache entry.
	 */
	AudioItem(String title, String description, String path, String type) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.type = type;
	}
}
