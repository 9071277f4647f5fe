/*
 * Fills the owner's track info from the audio item alone, blanking artist, album, genre and
 * comment, then marks the info ready and swaps the owner's dialogs.
 */
package com.brivario.lagulesti;

final class ClearTrackInfoTask implements Runnable {
	final Audioplayer_1581848005_09335bdbaf owner;
	final AudioItem item;

	ClearTrackInfoTask(final Audioplayer_1581848005_09335bdbaf owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.refreshTrackInfoState();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        // Called once every field is set, before the info is marked ready.
        owner.applyTrackInfo();
        owner.trackInfoReady = true;
        owner.showDialog(2);
	}
}
