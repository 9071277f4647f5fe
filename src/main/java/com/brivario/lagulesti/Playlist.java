package com.brivario.lagulesti;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its descriptive fields and its tracks. It is stored as a JSON file in the app's
 * private files, together with the time it was saved.
 */
public class Playlist {
	String id;
	String title;
	String subtitle;
	String description;
	String version;
	String author;
	String artwork;
	String category;
	String source;
	List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Loads a playlist from a file, or, made with a playlist, saves it to one. The state tells how far
	 * it got; a cancel sets it to CANCELLED from another thread, and the loader then stops at its
	 * next step and keeps that state.
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * state stays a plain volatile field that the is* methods read directly, while moveState
		 * changes it only by compare-and-set.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * The time the loaded playlist was saved, in milliseconds since the epoch.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Changes the state only from the given one, so a cancel set meanwhile is kept.
		 */
		private boolean moveState(LoaderState from, LoaderState to) {
			return STATE.compareAndSet(this, from, to);
		}

		/**
		 * Reads the playlist saved in the given file. Content that is not a playlist leaves the state
		 * FAILED.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when the file cannot be read
		 */
		void load(Context context, String filename) throws IOException {
			// A loader runs once: a second call, or a call after a cancel, returns without
			// reading.
			if (!moveState(LoaderState.PENDING, LoaderState.RUNNING)) {
				return;
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int count;
				// Cancel is checked after each read, and the block read at that point is dropped.
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					content.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// Compare-and-set from RUNNING, so a cancel during reading stays CANCELLED; the
				// exception is rethrown either way.
				moveState(LoaderState.RUNNING, LoaderState.FAILED);
				throw e;
			}
			// A cancel leaves both the state CANCELLED and the playlist as it was.
			if (isCancelled()) {
				return;
			}
			Playlist loaded = new Playlist();
			try {
				JSONObject json = new JSONObject(content.toString("UTF-8"));
				// save writes no key for a null field, because put with null removes the key; the
				// null default here reads such a field back as null.
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.subtitle = json.optString("subtitle", null);
				loaded.description = json.optString("description", null);
				loaded.version = json.optString("version", null);
				loaded.author = json.optString("author", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.category = json.optString("category", null);
				loaded.source = json.optString("source", null);
				// tracks and timestamp are required: a file lacking either fails the whole load.
				JSONArray jsonTracks = json.getJSONArray("tracks");
				for (int i = 0; i < jsonTracks.length(); i++) {
					JSONObject track = jsonTracks.getJSONObject(i);
					loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null),
							track.optString("path", null), track.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				moveState(LoaderState.RUNNING, LoaderState.FAILED);
				return;
			}
			// Replaced only after every field has parsed, so a failed parse keeps the earlier
			// playlist.
			playlist = loaded;
			// If a cancel came during parsing, this fails and the state stays CANCELLED, though
			// the playlist is already set.
			moveState(LoaderState.RUNNING, LoaderState.FINISHED);
		}

		/**
		 * Writes the playlist to the given file with the current time.
		 *
		 * @throws IOException when the file cannot be written
		 */
		void save(Context context, String filename) throws IOException {
			if (!moveState(LoaderState.PENDING, LoaderState.RUNNING)) {
				return;
			}
			String content;
			try {
				JSONArray jsonTracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					jsonTracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("path", item.path).put("type", item.type));
				}
				// The timestamp is taken when the JSON is built, not when the file is written.
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("subtitle", playlist.subtitle).put("description", playlist.description)
						.put("version", playlist.version).put("author", playlist.author)
						.put("artwork", playlist.artwork).put("category", playlist.category)
						.put("source", playlist.source).put("tracks", jsonTracks)
						.put("timestamp", System.currentTimeMillis());
				content = json.toString();
			} catch (JSONException e) {
				moveState(LoaderState.RUNNING, LoaderState.FAILED);
				// A JSON failure is thrown as an IOException here, while load only sets FAILED.
				throw new IOException(e);
			}
			// A cancel before writing leaves any existing file untouched.
			if (isCancelled()) {
				return;
			}
			// MODE_PRIVATE replaces any earlier file of this name rather than appending.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(content.getBytes("UTF-8"));
			} catch (IOException e) {
				moveState(LoaderState.RUNNING, LoaderState.FAILED);
				throw e;
			}
			// A cancel during the write keeps CANCELLED, though the file was written.
			moveState(LoaderState.RUNNING, LoaderState.FINISHED);
		}

		/**
		 * Returns the playlist that was loaded, or null when none was.
		 */
		Playlist createPlaylist(Context context) {
			// For a loader made with a playlist, this is that playlist until a load replaces it;
			// context is not used.
			return playlist;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a new playlist from the given id and title, the fields set on it and the tracks added
	 * from resource arrays. A cancel may come from another thread at any time.
	 */
	static class PlaylistExpander {
		private final String id;
		String title;
		String subtitle;
		String description;
		String version;
		String author;
		String artwork;
		String category;
		String source;
		private final List<AudioItem> tracks = new ArrayList<>();
		private final AtomicReference<PlaylistLoader.LoaderState> state = new AtomicReference<>(PlaylistLoader.LoaderState.PENDING);

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per file, taking its title, description and track type from the same
		 * index of the other arrays. Arrays of unequal length add nothing and make {@link #build()}
		 * return null.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only the first call moves PENDING to RUNNING; later calls leave the state as it is.
			state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING);
			if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
				// A mismatch fails the whole expander, not just this call: later calls add nothing
				// and build returns null.
				state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
				return this;
			}
			// Stops once the state leaves RUNNING, so a cancel from another thread ends the loop
			// at the next track.
			for (int i = 0; i < files.length && isRunning(); i++) {
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns the new playlist, or null when the arrays differed in length or it was cancelled.
		 */
		Playlist build() {
			// Succeeds only from PENDING, when no tracks were added, or from RUNNING. FAILED,
			// CANCELLED or an earlier build give null, so build succeeds once.
			if (!state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.FINISHED)
					&& !state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FINISHED)) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.subtitle = subtitle;
			playlist.description = description;
			playlist.version = version;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.source = source;
			// Copied into the new playlist's own list; the expander keeps its list.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		void cancel() {
			// Set without compare, so a cancel overrides any state, even FINISHED after a build.
			state.set(PlaylistLoader.LoaderState.CANCELLED);
		}

		boolean isCancelled() {
			return state.get() == PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state.get() == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state.get() == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
