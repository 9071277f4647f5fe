package com.brivario.lagulesti;

import java.io.File;

/**
 * The track info that a {@link TrackLoader} gives for an audio item.
 */
final class TrackInfo {
	/**
	 * The cached file that was read, or null when the track is not cached.
	 */
	final File file;
	/**
	 * The file's ID3v1 tag, or null when there is none.
	 */
	final TrackMetadata metadata;

	/**
	 * TrackLoader passes two nulls for an uncached track, and a file with null metadata for a
	 * cached one without a tag.
	 */
	TrackInfo(File file, TrackMetadata metadata) {
		this.file = file;
		this.metadata = metadata;
	}
}
