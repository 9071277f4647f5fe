package com.brivario.lagulesti;

/**
 * What a bound client may ask of AudioCacheService about the open audio cache. Keys are the audio
 * files' addresses.
 */
public interface AudioCacheApi {

	/**
	 * Unlike isFileCached, this asks only whether the open cache holds an item for the key,
	 * whatever its download state.
	 */
	boolean containsItem(String key);

	/**
	 * Whether the key's file is downloaded into the cache.
	 */
	boolean isFileCached(String key);

	/**
	 * The key's item, or CacheItem.empty() when the cache lacks it.
	 */
	CacheItem getCacheItem(String key);

	/**
	 * Sets the key's downloaded flag.
	 */
	void setFlag(String key, boolean flag);

	void setStatus(String key, CacheItem.Status status);

	void setProgress(String key, int progress);

	/**
	 * Sets the progress before the status, so whoever hears of the status change sees the new
	 * progress.
	 */
	void setProgressWithStatus(String key, int progress, CacheItem.Status status);

	/**
	 * The path of the key's file in the cache, or "" when it has none.
	 */
	String getCachePath(String key);

	/**
	 * The key's file name without the directory that getCachePath joins to it.
	 */
	String getCacheName(String key);

	String getCacheDirectory();

	/**
	 * Starts downloading the key's file into the cache; false when it cannot start.
	 */
	boolean download(String url);

	/**
	 * Cancels the key's download while it is QUEUED or DOWNLOADING.
	 */
	void cancelDownload(String key);

	/**
	 * Deletes the key's downloaded file; false when there is none to delete.
	 */
	boolean deleteCached(String key);

	/**
	 * Folds another cache file into the open cache and deletes that file.
	 */
	void mergeAndDelete(String filename);

	/**
	 * Makes the named cache file the open cache, loading it when it is not in memory.
	 */
	void openCache(String filename);
}
