/*
 * Runs on the IntentService worker, one intent at a time. The map is registered with
 * AudioCacheService before the broadcast goes out, so a receiver of LOADED finds it already there;
 * on a failed read nothing is registered. The MERGE_AND_DELETE flag is passed back unchanged, or
 * as false when absent, so the receiver can decide what to do with the loaded map.
 */
package com.brivario.lagulesti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService.putCacheMap and broadcasts
 * LOADED; FILE_NOT_FOUND for a missing file and ERROR for one it cannot read.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_LOADED = "com.brivario.lagulesti.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.brivario.lagulesti.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.brivario.lagulesti.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.brivario.lagulesti.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.brivario.lagulesti.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;

		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | JSONException e) {
			action = BROADCAST_ERROR;
		}

		// The file name goes back with every outcome, so a receiver can tell which cache file the
		// result is about.
		Intent result = new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
