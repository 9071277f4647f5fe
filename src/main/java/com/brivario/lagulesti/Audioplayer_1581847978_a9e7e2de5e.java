package com.brivario.lagulesti;

/**
 * A version of the player whose track-info callbacks (its TrackLoadListener, MetadataListener,
 * InfoRunnable and ErrorRunnable) fill fields of their own, which {@link #populateTrackFields}
 * puts into the player's.
 */
public class Audioplayer_1581847978_a9e7e2de5e extends AudioPlayer {
	/**
	 * This version's name for {@link #trackInfoError}.
	 */
	String loadError;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	/**
	 * The tag's comment.
	 */
	String trackExtra;
	String trackComment;
	String trackPath;

	static void applyTrackInfo(Audioplayer_1581847978_a9e7e2de5e player, AudioItem item, TrackInfo trackInfo) {
		// Copied first, because loadTrackInfo posts the error runnable only when trackInfoError is
		// not null.
		player.trackInfoError = player.loadError;
		player.loadTrackInfo(item, trackInfo);
	}

	static void clearTrackInfo(Audioplayer_1581847978_a9e7e2de5e player) {
		// Stops the running load's results; the track fields are not touched.
		player.ignoreTracks();
	}

	static void refreshViews(Audioplayer_1581847978_a9e7e2de5e player) {
		// Sets the player's metadata-ignored flag; views are not touched.
		player.ignoreMetadata();
	}

	static void populateTrackFields(Audioplayer_1581847978_a9e7e2de5e player) {
		player.infoItemTitle = player.trackTitle;
		player.infoArtist = player.trackArtist;
		// infoTitle takes trackExtra, the tag's comment, while the item's title goes to
		// infoItemTitle and its path to infoItemDescription.
		player.infoTitle = player.trackExtra;
		player.infoAlbum = player.trackAlbum;
		player.infoComment = player.trackComment;
		player.infoItemDescription = player.trackPath;
		player.displayTrackInfo();
	}

	@Override
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
		return new Audioplayer_1581847978_a9e7e2de5e_TrackLoadListener(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audioplayer_1581847978_a9e7e2de5e_MetadataListener(this, item);
	}

	@Override
	Runnable createInfoRunnable(AudioItem item) {
		return new Audioplayer_1581847978_a9e7e2de5e_InfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1581847978_a9e7e2de5e_ErrorRunnable(this);
	}
}
