package com.brivario.lagulesti;

import android.app.Dialog;

/**
 * A version of the player whose track-info callbacks (its TrackLoadListener, MetadataListener,
 * InfoRunnable and ErrorRunnable) fill some fields of their own, which
 * {@link #populateTrackFields} puts into the player's. Their {@link #infoTitle} holds the item's
 * title until then.
 */
public class Audioplayer_1581847990_2625314df4 extends AudioPlayer {
	/**
	 * This version's name for {@link #trackInfoError}.
	 */
	String trackErrorMessage;
	String infoYear;
	String infoSource;
	/**
	 * This version's name for {@link #trackInfoReady}.
	 */
	boolean showingInfo;

	static void applyTrackInfo(Audioplayer_1581847990_2625314df4 player, AudioItem item, TrackInfo trackInfo) {
		// Copied first, because loadTrackInfo posts the error runnable only when trackInfoError is
		// not null.
		player.trackInfoError = player.trackErrorMessage;
		player.loadTrackInfo(item, trackInfo);
	}

	static void clearTrackInfo(Audioplayer_1581847990_2625314df4 player) {
		player.ignoreTracks();
	}

	static void refreshViews(Audioplayer_1581847990_2625314df4 player) {
		player.ignoreMetadata();
	}

	static void populateTrackFields(Audioplayer_1581847990_2625314df4 player) {
		// Order matters: infoTitle is read as the item's title before infoYear overwrites it.
		player.infoItemTitle = player.infoTitle;
		player.infoTitle = player.infoYear;
		// infoArtist, infoAlbum and infoComment are left as they were.
		player.infoItemDescription = player.infoSource;
		player.displayTrackInfo();
	}

	/**
	 * The callbacks set showingInfo just before they show dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each time dialog 2 is about to show, trackInfoReady takes showingInfo's value,
			// overriding whatever the callbacks set.
			trackInfoReady = showingInfo;
		}
	}

	@Override
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
		return new Audioplayer_1581847990_2625314df4_TrackLoadListener(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audioplayer_1581847990_2625314df4_MetadataListener(this, item);
	}

	@Override
	Runnable createInfoRunnable(AudioItem item) {
		return new Audioplayer_1581847990_2625314df4_InfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1581847990_2625314df4_ErrorRunnable(this);
	}
}
