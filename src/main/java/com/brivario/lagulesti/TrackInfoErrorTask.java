/*
 * Removes the owner's pending dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.brivario.lagulesti;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1581848005_09335bdbaf owner;

	TrackInfoErrorTask(final Audioplayer_1581848005_09335bdbaf owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
