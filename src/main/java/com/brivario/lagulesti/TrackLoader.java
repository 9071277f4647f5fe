package com.brivario.lagulesti;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A worker thread that reads the track info of an audio item: the ID3v1 tag of its cached file.
 */
final class TrackLoader extends Thread {

	/**
	 * Hears of the result of a {@link TrackLoader}, on the loader's thread.
	 */
	interface TrackLoadListener {
		/**
		 * @param trackInfo the track info, or null when it could not be read
		 */
		void onTrackInfoLoaded(TrackInfo trackInfo);

		/**
		 * Called before {@link #onTrackInfoLoaded} with null.
		 *
		 * @param error what went wrong
		 * @param errno -1 when the cached file is gone, -3 when it could not be read
		 */
		void onError(String error, int errno);
	}

	private final AudioCacheApi cache;
	private final AudioItem item;
	private final TrackLoadListener listener;
	/**
	 * Set by {@link #ignore()}: the listener hears nothing more.
	 */
	private volatile boolean ignored;

	TrackLoader(AudioCacheApi cache, AudioItem item, TrackLoadListener listener) {
		this.cache = cache;
		this.item = item;
		this.listener = listener;
	}

	/**
	 * Drops the results from now on.
	 */
	void ignore() {
		ignored = true;
	}

	@Override
	public void run() {
		TrackInfo trackInfo = null;
		// No cache, or an uncached item, is not an error: the info then has no file and no tag.
		if (cache == null || !cache.isFileCached(item.path)) {
			trackInfo = new TrackInfo(null, null);
		} else {
			File file = new File(cache.getCachePath(item.path));
			// After the -1 error, onTrackInfoLoaded below still runs, with null.
			if (!file.isFile()) {
				error("File not found: " + file, -1);
			} else {
				try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
					TrackMetadata metadata = null;
					byte[] tag = new byte[128];
					// A file shorter than 128 bytes cannot hold the tag, so it gives info with the
					// file and null metadata.
					if (in.length() >= tag.length) {
						// The tag is the last 128 bytes: "TAG" 3, title 30, artist 30, album 30,
						// year 4, comment 30, genre 1 (3 + 90 + 4 + 30 + 1 = 128).
						in.seek(in.length() - tag.length);
						in.readFully(tag);
						if ("TAG".equals(text(tag, 0, 3))) {
							metadata = new TrackMetadata();
							metadata.title = text(tag, 3, 30);
							metadata.artist = text(tag, 33, 30);
							metadata.album = text(tag, 63, 30);
							metadata.year = text(tag, 93, 4);
							metadata.extra = text(tag, 97, 30);
							// & 0xff makes a byte of -1 read as 255, so the genre is always 0 to
							// 255.
							metadata.genre = String.valueOf(tag[127] & 0xff);
						}
					}
					trackInfo = new TrackInfo(file, metadata);
				} catch (IOException e) {
					error(e.toString(), -3);
				}
			}
		}
		// ignored is checked right before each call, so a result after ignore() is dropped; a
		// callback already running is not stopped.
		if (!ignored) {
			listener.onTrackInfoLoaded(trackInfo);
		}
	}

	private void error(String error, int errno) {
		if (!ignored) {
			listener.onError(error, errno);
		}
	}

	/**
	 * @return the tag field's text, up to its first zero byte, without the spaces around it
	 */
	private static String text(byte[] tag, int offset, int length) {
		int end = offset;
		// Stops at the first zero byte or at the field's end, since a full field has no
		// terminator.
		while (end < offset + length && tag[end] != 0) {
			end++;
		}
		// ISO-8859-1 maps each byte to one char, so no byte is rejected.
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
