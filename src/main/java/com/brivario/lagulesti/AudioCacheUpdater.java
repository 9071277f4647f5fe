package com.brivario.lagulesti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not open: it marks KEY downloaded at PATH
 * in the map registered for AUDIO_CACHE_FILENAME, else in the file's own map, and writes the
 * file. SAVED carries the extras it received (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR
 * carries KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String BROADCAST_SAVED = "com.brivario.lagulesti.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.brivario.lagulesti.AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brivario.lagulesti.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.brivario.lagulesti.extra.KEY";
	private static final String EXTRA_PATH = "com.brivario.lagulesti.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Its own notification id, so this notification and the saver's do not replace each other.
		AudioCacheSaver.showForegroundNotification(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_ERROR;

		try {
			// The registered map is preferred, so changes held in memory are not lost when the
			// file is rewritten.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);

			if (map == null) {
				// A missing file throws FileNotFoundException, caught below as an IOException,
				// which sends ERROR.
				map = AudioCacheMap.read(this, filename);
			}

			// Only the last part of path is kept; getPath joins it back with getDirectory(), so
			// path has to lie in that folder.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);

			action = BROADCAST_SAVED;

		} catch (IOException | JSONException ignore) {}

		Intent result = new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
