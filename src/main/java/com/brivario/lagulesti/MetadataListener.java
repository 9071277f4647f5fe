package com.brivario.lagulesti;

/**
 * Hears of the metadata of a track whose info was requested.
 */
interface MetadataListener {
	/**
	 * @param metadata the track's ID3v1 tag
	 */
	void onMetadataLoaded(TrackMetadata metadata);
}
