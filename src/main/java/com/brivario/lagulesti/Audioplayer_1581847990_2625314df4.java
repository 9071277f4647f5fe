package com.brivario.lagulesti;

import android.app.Dialog;

/**
 * A version of the player whose track-info callbacks ($16 to $19) fill some fields of their own,
 * which {@link #access$5100} puts into the player's. Their {@link #infoTitle} holds the item's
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

	static void access$3300(Audioplayer_1581847990_2625314df4 player, AudioItem item, TrackInfo trackInfo) {
		player.trackInfoError = player.trackErrorMessage;
		player.loadTrackInfo(item, trackInfo);
	}

	static void access$5300(Audioplayer_1581847990_2625314df4 player) {
		player.ignoreTracks();
	}

	static void access$5500(Audioplayer_1581847990_2625314df4 player) {
		player.ignoreMetadata();
	}

	static void access$5100(Audioplayer_1581847990_2625314df4 player) {
		player.infoItemTitle = player.infoTitle;
		player.infoTitle = player.infoYear;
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
			trackInfoReady = showingInfo;
		}
	}

	@Override
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
		return new Audioplayer_1581847990_2625314df4$16(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audioplayer_1581847990_2625314df4$17(this, item);
	}

	@Override
	Runnable createInfoRunnable(AudioItem item) {
		return new Audioplayer_1581847990_2625314df4$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1581847990_2625314df4$19(this);
	}
}
