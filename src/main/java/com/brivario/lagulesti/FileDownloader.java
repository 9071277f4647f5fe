package com.brivario.lagulesti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, PROGRESS while
 * bytes arrive, then DOWNLOADED, ERROR or CANCELLED; each broadcast carries the extras of its
 * request. The bytes go to a file beside TO_PATH that is renamed when complete, so nothing partial
 * is left at TO_PATH. CANCEL is taken in onStartCommand, on the main thread, while a download runs
 * on the worker.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.brivario.lagulesti.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "com.brivario.lagulesti.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.brivario.lagulesti.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.brivario.lagulesti.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.brivario.lagulesti.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.brivario.lagulesti.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.brivario.lagulesti.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.brivario.lagulesti.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.brivario.lagulesti.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.brivario.lagulesti.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brivario.lagulesti.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.brivario.lagulesti.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.brivario.lagulesti.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.brivario.lagulesti.extra.ERROR_MESSAGE";

	/**
	 * The latest cancel time of each URI: a queued download of that URI requested no later than
	 * it is not started.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * The URI of the running download, and whether a cancel for it has come since it started.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			if (fromUri != null) {

				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));

				if (fromUri.equals(currentUri)) {
					cancelled = true;
				}
			}
		}

		// The cancel intent is queued too, so the service stops once its queue is done.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		cancelled = false;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);

		try {
			download(intent, currentUri, intent.getStringExtra(EXTRA_TO_PATH));
		} finally {
			currentUri = null;
		}
	}

	private void download(Intent request, String fromUri, String toPath) {

		Long cancelTime = cancelTimes.get(fromUri);

		if (cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime) {
			broadcast(result(BROADCAST_CANCELLED, request));
			return;
		}

		broadcast(result(BROADCAST_DOWNLOADING, request));

		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		String error;

		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();

			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);

			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

			if (code != HttpURLConnection.HTTP_OK) {
				error = code + " " + connection.getResponseMessage();
			} else if (type != null && unacceptableTypes != null &&
					unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				error = type;
			} else {

				long total = connection.getContentLength();
				long done = 0;

				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {

					byte[] buffer = new byte[8192];

					for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {

						out.write(buffer, 0, count);
						done += count;

						broadcast(result(BROADCAST_PROGRESS, request)
								.putExtra(EXTRA_PROGRESS_BYTES, done)
								.putExtra(EXTRA_TOTAL_BYTES, total));
					}
				}

				if (cancelled) {
					part.delete();
					broadcast(result(BROADCAST_CANCELLED, request));
					return;
				}

				if (!part.renameTo(new File(toPath))) {
					throw new IOException(toPath);
				}

				broadcast(result(BROADCAST_DOWNLOADED, request));
				return;
			}

		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		part.delete();

		broadcast(result(BROADCAST_ERROR, request)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, fromUri, error)));
	}

	/**
	 * A broadcast that carries the extras of its request: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
	 * AUTOPLAY and AUTOPLAY_INTENT among them.
	 */
	private static Intent result(String action, Intent request) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
