/*
 * Receives loaded metadata for one audio item and copies its artist, album and genre, with the
 * item's title and description, into the owner, then marks the info ready and swaps the owner's
 * dialogs.
 */
package com.brivario.lagulesti;

final class MetadataListenerForItem implements MetadataListener {
	final Audioplayer_1581848005_09335bdbaf owner;
	final AudioItem item;

	MetadataListenerForItem(final Audioplayer_1581848005_09335bdbaf owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackTitle = item.title;
		// Null metadata leaves blank fields, so the owner still shows the item's title and
		// description.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackGenre = metadata.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.applyTrackInfo();
		owner.trackInfoReady = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
