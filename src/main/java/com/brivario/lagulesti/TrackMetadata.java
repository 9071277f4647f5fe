package com.brivario.lagulesti;

/**
 * The ID3v1 tag of a track.
 */
final class TrackMetadata {
	String artist;
	String title;
	String album;
	/**
	 * The year stays text as read from its four bytes, and may be empty.
	 */
	String year;
	/**
	 * The tag's genre number.
	 */
	String genre;
	/**
	 * The tag's comment.
	 */
	String extra;
}
