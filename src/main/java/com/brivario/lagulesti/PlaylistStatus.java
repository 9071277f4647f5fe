package com.brivario.lagulesti;

/**
 * The step a playlist manager has reached in loading, expanding or saving a playlist.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	/**
	 * Loading and expanding each have an error and a cancelled value; saving has only an error
	 * value.
	 */
	SAVING,
	SAVED,
	ERROR_SAVING
}
