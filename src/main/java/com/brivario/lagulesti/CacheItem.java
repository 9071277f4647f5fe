package com.brivario.lagulesti;

/**
 * One entry of an audio cache map: the key (the audio file's address), the name of its file in
 * the cache directory, whether that file is downloaded, and the state of its download.
 */
public class CacheItem {

	/**
	 * status is the download's state; downloaded is kept apart from it and says whether the file
	 * is in the cache.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String key;
	String fileName = "";
	boolean downloaded;
	Status status = Status.READY;
	int progress;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * Returns a fresh item for a key that a map lacks: no file, not downloaded, READY.
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
