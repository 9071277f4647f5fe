package com.brivario.lagulesti;

/**
 * Hears of each change of a cache item's status.
 */
public interface StatusListener {

	/**
	 * key is the cache map's key, the audio file's address.
	 */
	void onStatusChanged(String key, CacheItem.Status status);
}
