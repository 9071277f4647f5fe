package com.brivario.lagulesti;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {

		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {

		boolean result = true;

		for (String path : paths) {
			// The non-short-circuit &= still tries every file after one fails; an empty list gives
			// true.
			result &= new File(path).delete();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
