package com.brivario.lagulesti;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under a file name (AudioCacheService.getCacheMap) to that cache file
 * and broadcasts SAVED, or ERROR when there is no such map or the write fails. It is started with
 * startForegroundService, so it goes foreground before it takes the intent.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_SAVED = "com.brivario.lagulesti.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.brivario.lagulesti.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.brivario.lagulesti.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, before the intent is queued, because a service started with
		// startForegroundService must go foreground soon after it starts.
		showForegroundNotification(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Only a map still registered under the name is saved; the file is never read here.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = BROADCAST_ERROR;

		if (map != null) {
			try {
				// write holds the map's lock, so it never sees a change the main thread has only
				// half made.
				map.write(this, filename);
				action = BROADCAST_SAVED;
			} catch (IOException | JSONException ignore) {}
		}

		Intent result = new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Puts a service started with startForegroundService in the foreground, on AudioCacheService's
	 * notification channel.
	 */
	static void showForegroundNotification(Service service, int id) {

		// The channel "audio_cache" has to exist before this is posted on Android 8 and later.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}
}
