/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records each phase as a
 * PlaylistStatus in private shared preferences, and reports outcomes through local broadcasts.
 * onHandleIntent dispatches on the action: load reads a file with PlaylistLoader and checks its
 * age, expand rebuilds the current playlist from string-array resources with PlaylistExpander and
 * may then save it, and save writes the current playlist. The static currentPlaylist outlives
 * service instances and is replaced after a successful load or expansion. Cancel arrives through
 * onStartCommand on the main thread and sets volatile flags and loader or expander states, which
 * the worker checks after its step finishes.
 */
package com.brivario.lagulesti;

import static com.brivario.lagulesti.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.action.SAVE";

	static final String EXTRA_FILENAME = "com.brivario.lagulesti.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivario.lagulesti.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivario.lagulesti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.brivario.lagulesti.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.brivario.lagulesti.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager.broadcast.ERROR";

	private static final String STATUS_PREFS_NAME = "com.brivario.lagulesti.Audioplayer_1581847860_c0a5c44982.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set after a successful load or expansion and by setCurrentPlaylist; read by expand and save,
	 * so those actions need an earlier load or set.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value written to preferences; volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action and never reset, so every later intent handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("Audioplayer_1581847860_c0a5c44982_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, whereas an intent lacking this
	 * extra defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough; on every other path it
	 * returns null and the status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without touching the status, which the caller then
				// sets; a failed one is an error.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				// Example: a max age of 86,400,000 ms and a file saved 90,000,000 ms earlier gives
				// an age over the limit, so the status is STALE and null is returned. A timestamp
				// in the future gives a negative age, also stale unless max age is 0 or less.
				long age = now - loader.timestamp;
				boolean fresh = maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds);
				if (fresh) {
					loadedPlaylist = loader.createPlaylist(this);
					setStatus(FRESH);
					// AudioService hears about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(STALE);
				}
			} catch (FileNotFoundException notfound) {
				setStatus(NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; stored values are always enum
	 * names written by storeStatus, so valueOf can parse them.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS, UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPreferencesName() {
		return STATUS_PREFS_NAME;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Load the playlist
				Playlist loadedPlaylist = null;
				// An empty filename is still put on the error broadcast, while a null one is left
				// out by broadcastError.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is tested before the result, so a cancel during loading
					// overrides STALE, NOT_FOUND or ERROR_LOADING. The expander test also covers
					// an expander kept from an earlier expansion in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent reply = new Intent();
						reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						reply.putExtra(EXTRA_STATUS, status.name());
						reply.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(reply);
					} else if (loadedPlaylist != null) {
						Intent reply = new Intent();
						reply.setAction(BROADCAST_PLAYLIST_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = loadedPlaylist;
						reply.putExtra(EXTRA_FILENAME, filename);
						reply.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(reply);
					}
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding so every error broadcast names the playlist that was
				// being expanded.
				final String playlistId = playlist.id;
				// Resource IDs of the string arrays used for the expansion
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// File to save to, if any
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Should the playlist be saved after the expansion?
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand the current playlist using the resource arrays
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The constructor takes only ID and title, so the remaining metadata is
						// copied over next to keep it in the expanded playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;
							expander.source = playlist.source;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation wins over a built result so a playlist expanded during a cancel is
				// neither published nor saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent reply = new Intent();
						reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(reply);
					}
					// Saving happens after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED first and then the saved or error broadcast, while the
					// status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves the shared current playlist; the intent carries only the target filename.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
		}
	}

	/**
	 * Success returns early; a null playlist, a null or empty filename or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast. The loader field is reused, which is why
	 * onDestroy leaves it alone while saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(reply);
	}

	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so readStatus
	 * elsewhere sees the new phase once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The static checks read the stored value, which stays after the service stops until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent and the broadcast helpers depend on it being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while saving so a loader created for a save keeps its state.
		if (status != SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here on the main thread because onHandleIntent runs intents one at a time
			// and a queued cancel would only be seen after the current work ends. The intent is
			// still passed to super, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
