package com.brivario.lagulesti;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file by key, in access order and at most the size given. Past it the
 * least recently used item leaves, and its downloaded file is deleted. The service reads and
 * writes a map on the main thread and the saver and updater on their workers, so every access
 * holds the map's lock.
 */
public class AudioCacheMap {

	/**
	 * Hears of a file deleted because its item left the map.
	 */
	public interface DeleteListener {

		void onDeleteResult(String key, String path, boolean result);
	}

	/**
	 * With size 0 every item put in is evicted at once, and a downloaded one has its file deleted
	 * with no listener to hear of it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int size, DeleteListener deleteListener) {

		this.deleteListener = deleteListener;

		// Access order (true) makes get and put move an item to the end, so the eldest entry is
		// the least recently used. Because even get reorders the entries, reads need the lock too.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

				// Asked after each put. With size 10, putting an eleventh key evicts the least
				// recently used one.
				if (size() <= size) {
					return false;
				}

				final CacheItem item = eldest.getValue();

				if (item.downloaded) {

					// The path is taken now, while the item's file name is at hand; the delete
					// runs later on the task.
					final String path = getPath(item);

					// The delete runs on a task, so put does not wait for it. The listener is read
					// when the result arrives, so one set after eviction still hears it.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) {

							DeleteListener listener = AudioCacheMap.this.deleteListener;

							if (listener != null) {
								listener.onDeleteResult(item.key, path, result);
							}
						}
					}).execute(path);
				}

				return true;
			}
		};
	}

	/**
	 * Reads a map from the app's private file of that name, as write() wrote it. A missing file
	 * throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// A missing file throws FileNotFoundException here.
		try (InputStream in = context.openFileInput(filename)) {

			byte[] buffer = new byte[8192];

			for (int count; (count = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, count);
			}
		}

		// An empty or malformed file throws JSONException.
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));

		// The size comes from the service's current setting, not from the file. Items were written
		// least recently used first, so when there are more than the size, the most recently used
		// survive. The evicted downloaded ones have their files deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);

		for (int i = 0; i < array.length(); i++) {

			JSONObject object = array.getJSONObject(i);

			// key is required; getString throws without it. fileName and downloaded are optional.
			CacheItem item = new CacheItem(object.getString("key"));
			item.fileName = object.optString("fileName");
			item.downloaded = object.optBoolean("downloaded");
			// Status is not stored, so a download that was under way when the map was written
			// comes back READY.
			item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;

			map.items.put(item.key, item);
		}

		return map;
	}

	/**
	 * Writes the items, least recently used first, as a JSON array to the app's private file of
	 * that name.
	 */
	synchronized void write(Context context, String filename) throws IOException, JSONException {

		JSONArray array = new JSONArray();

		// Iterating values does not change access order. Status and progress are not written.
		for (CacheItem item : items.values()) {
			array.put(new JSONObject()
					.put("key", item.key)
					.put("fileName", item.fileName)
					.put("downloaded", item.downloaded));
		}

		// MODE_PRIVATE replaces the whole file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Returns the key's item, adding a READY one when the map lacks it.
	 */
	private CacheItem item(String key) {

		// Not synchronized itself; every caller holds the map's lock.
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem(key);
			// Putting a new key may evict the least recently used item.
			items.put(key, item);
		}

		return item;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isCached(String key) {

		CacheItem item = items.get(key);

		return item != null && item.downloaded;
	}

	synchronized CacheItem getItem(String key) {

		CacheItem item = items.get(key);

		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Adds the item when it is missing, and tells statusListener when its status changes.
	 */
	synchronized void setStatus(String key, CacheItem.Status status) {

		CacheItem item = item(key);

		// Setting the same status again does not call the listener.
		if (item.status != status) {

			item.status = status;

			// The listener runs on the caller's thread while the map's lock is held.
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	synchronized void setProgress(String key, int progress, CacheItem.Status status) {
		// Progress is set first, so a listener told of the status change sees the new progress.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * The directory plus the key's file name, or "" when the key has no file name.
	 */
	synchronized String getPath(String key) {
		// items.get counts as an access and moves the item to the end.
		return getPath(items.get(key));
	}

	private String getPath(CacheItem item) {

		if (item == null || item.fileName == null || item.fileName.length() <= 0) {
			return "";
		}

		return new File(getDirectory(), item.fileName).getPath();
	}

	synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/**
	 * One name per key, keeping the extension of the key's file: for example
	 * "http://host/a.mp3" always gives the same "<uuid>.mp3".
	 */
	String generateFileName(String key) {

		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// A name-based UUID of the key's bytes, so the same key always gives the same name.
		String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();

		// For a URL with no extension the name is the bare UUID.
		return extension.length() > 0 ? name + "." + extension : name;
	}

	/**
	 * The app's external files Music folder, found without a Context.
	 */
	String getDirectory() {
		// The package name in this path must match the app's for this to be its own external files
		// folder.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.brivario.lagulesti/files/Music").getPath();
	}

	/**
	 * Adds the items this map lacks; where both maps hold a key, the downloaded item wins.
	 */
	void merge(AudioCacheMap other) {

		List<CacheItem> others;

		// The other map is copied under its own lock, and that lock is released before this map's
		// is taken. Because no two locks are held at once, merges in opposite directions cannot
		// deadlock.
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}

		synchronized (this) {

			for (CacheItem item : others) {

				CacheItem own = items.get(item.key);

				// && binds tighter than ||. A missing key or a downloaded item replacing one that
				// is not downloaded takes the other map's item object itself. The put may evict.
				if (own == null || item.downloaded && !own.downloaded) {
					items.put(item.key, item);
				}
			}
		}
	}
}
