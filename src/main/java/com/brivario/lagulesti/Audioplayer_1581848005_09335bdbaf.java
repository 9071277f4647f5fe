/*
 * Plugs its four callback classes into AudioPlayer through the factory overrides; handleTrackInfo,
 * clearTrackInfoRequest and refreshTrackInfoState only forward to the parent's methods.
 */
package com.brivario.lagulesti;

/**
 * A version of the player whose track-info callbacks fill fields of their own, which
 * {@link #applyTrackInfo()} puts into the player's.
 */
public class Audioplayer_1581848005_09335bdbaf extends AudioPlayer {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;

	void handleTrackInfo(AudioItem item, TrackInfo info) {
		loadTrackInfo(item, info);
	}

	void clearTrackInfoRequest() {
		ignoreTracks();
	}

	void refreshTrackInfoState() {
		ignoreMetadata();
	}

	void applyTrackInfo() {
		infoItemTitle = trackTitle;
		infoArtist = trackArtist;
		// infoTitle, the third value in the info text, takes trackGenre rather than a title.
		infoTitle = trackGenre;
		infoAlbum = trackAlbum;
		infoComment = trackComment;
		infoItemDescription = trackDescription;
		// This call must follow the assignments, because it reads the info fields into the view.
		displayTrackInfo();
	}

	@Override
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
		return new TrackLoadListenerForItem(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new MetadataListenerForItem(this, item);
	}

	@Override
	Runnable createInfoRunnable(AudioItem item) {
		return new ClearTrackInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoErrorTask(this);
	}
}
