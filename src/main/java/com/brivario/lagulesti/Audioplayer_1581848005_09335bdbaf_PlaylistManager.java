/*
 * An IntentService that, on its worker thread, loads a playlist file subject to an age limit,
 * expands the current playlist with tracks from string-array resources, or saves the current
 * playlist, one queued intent at a time. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can read progress from any context without a
 * running instance. Results leave as local broadcasts; the loaded and expanded broadcasts also set
 * the static current playlist that the expand and save actions read. A cancel intent sets flags on
 * the main thread that the worker checks after loading or expanding.
 */
package com.brivario.lagulesti;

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

/**
 * Loads a playlist, optionally if it's not too old, and expands it.
 * Optionally saves a playlist too.
 */
public class Audioplayer_1581848005_09335bdbaf_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.brivario.lagulesti.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brivario.lagulesti.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.brivario.lagulesti.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.brivario.lagulesti.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivario.lagulesti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers in this app's process
	 * get them, each with CATEGORY_DEFAULT added.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.brivario.lagulesti.Audioplayer_1581848005_09335bdbaf.PlaylistManager";

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so it outlives each service instance; set only by setCurrentPlaylist, which the
	 * loaded and expanded broadcasts call, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once set by a cancel it stays true for this instance, so any later load or expand handled by
	 * the same instance ends as cancelled; saving never checks it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1581848005_09335bdbaf_PlaylistManager() {
		super(Audioplayer_1581848005_09335bdbaf_PlaylistManager.class.getSimpleName());
	}

	/**
	 * An age of 0 turns off the age check in loadPlaylist, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1581848005_09335bdbaf_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Initializes the storage and loads the Playlist
	 *
	 * @param filename The filename to load the playlist from
	 * @param maxAgeMillis The time since file was updated to accept it as "not too old"
	 * @return The playlist if it was found and not too old, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return result;
		}

		try {
			long now = System.currentTimeMillis();
			// A cancelled or failed load returns here rather than throwing; a cancel leaves the
			// status at LOADING, and onHandleIntent then records CANCELLED_LOADING.
			playlistStore.load(this, filename);
			if(playlistStore.isCancelled() || playlistStore.hasFailed()){
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}

			// Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
			// STALE; a timestamp in the future gives a negative age and is STALE too; a limit of 0
			// or less accepts any age.
			long modifiedMillisAgo = now - playlistStore.timestamp;
			if (maxAgeMillis > 0 && (modifiedMillisAgo < 0 || maxAgeMillis < modifiedMillisAgo)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = playlistStore.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before the loaded broadcast makes it the
			// current playlist.
			AudioService.onPlaylistLoaded(result);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, or a null or empty filename, records ERROR_SAVING and broadcasts an
		// error without a playlist id.
		boolean isInputOk = playlist != null && filename != null && !"".equals(filename);
		if ( ! isInputOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the store alone, so a write in progress is
		// not marked cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper even when no instance runs;
	 * returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS")) {
			return result;
		}
		// valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a
		// constant breaks reading an older stored value.
		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPreferencesName() {
		return PREFS_NAME;
	}

	/**
	 * commit writes synchronously, so the static status readers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; callers set
	 * the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1581848005_09335bdbaf_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Checks whether this class is expanding a Playlist at the moment.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is being loaded or expanded at the moment.
	 */
	static boolean isLoading(ContextWrapper context) {
		// Expanding also counts as loading here.
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether this class is saving or expanding at the moment.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store in the middle of saving is not cancelled, but a pending or running expander is
		// cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no age extra the limit is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				boolean isError = filename == null || "".equals(filename);
				if (isError) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from any of three sources overrides the result, even a playlist already
				// handed to AudioService in loadPlaylist, and it is then not broadcast as loaded.
				boolean isLoading = !cancelled && (playlistStore == null || !playlistStore.isCancelled());
				// The expander may remain from an earlier expand in this instance; if that one was
				// cancelled, this load also reports cancelled.
				isLoading = isLoading && (playlistExpander == null || !playlistExpander.isCancelled());
				if ( ! isLoading) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result covers NOT_FOUND, STALE and ERROR_LOADING; the not-loaded
				// broadcast carries which one.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four extras must name string-array resources; a missing one leaves 0, for
				// which getStringArray throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Requires the flag and a non-empty filename; a null filename passes this check
				// and savePlaylist then records ERROR_SAVING.
				final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist resultPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.author = playlist.author;
							expander.version = playlist.version;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							resultPlaylist = expander
									.addTracks(resources.getStringArray(filesResId),
											resources.getStringArray(titlesResId),
											resources.getStringArray(descriptionsResId),
											resources.getStringArray(trackTypesResId))
									.build();
						}
					}
				}

				// Cancellation is checked first, so a playlist that build returned is discarded if
				// the expander was cancelled meanwhile.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the expanded playlist, and the broadcast below
					// makes it the current playlist.
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						broadcastPlaylistExpanded(resultPlaylist);
					}
					// Saving replaces the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING.
					if (shouldSaveAfterExpanding) {
						savePlaylist(resultPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last loaded or expanded broadcast, or setCurrentPlaylist,
				// left as current; a null playlist ends as ERROR_SAVING.
				Playlist playlist = Audioplayer_1581848005_09335bdbaf_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, including the cancel intent itself.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_EXPANDED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist see the expanded playlist.
		setCurrentPlaylist(playlist);
		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist see the loaded playlist.
		setCurrentPlaylist(playlist);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_NOT_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers whether the file was missing, too old or unreadable.
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result);
	}
}
