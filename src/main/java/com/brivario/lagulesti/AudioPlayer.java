package com.brivario.lagulesti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher activity: a grid of the current playlist's tracks, each cell showing a track's title
 * and cache state. A long press downloads a track, cancels its download or deletes it from the
 * cache; a tap shows its track info.
 */
public class AudioPlayer extends Activity {
	private static final String CACHE_ACTION_START = "com.brivario.lagulesti.AudioCache.action.START";
	private static final String CACHE_BROADCAST = "com.brivario.lagulesti.AudioCache.broadcast.";
	/**
	 * Each name is appended to CACHE_BROADCAST. For these the receiver only toasts ERROR_MESSAGE
	 * and refreshes the grid.
	 */
	private static final String[] CACHE_BROADCASTS = { "LOADED", "SAVED", "CANCELLED", "DOWNLOADING",
			"DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE" };
	private static final String EXTRA_ERROR_MESSAGE = "com.brivario.lagulesti.extra.ERROR_MESSAGE";

	/**
	 * The track info that dialog 2 shows, once {@link #displayTrackInfo()} has put it there.
	 */
	String infoItemTitle;
	String infoArtist;
	String infoTitle;
	String infoAlbum;
	String infoComment;
	String infoItemDescription;
	/**
	 * Whether the fields above hold the info of the track last tapped.
	 */
	boolean trackInfoReady;
	/**
	 * The message of the last failed track load.
	 */
	String trackInfoError;

	AudioCacheApi audioCache;
	TrackLoader trackLoader;
	/**
	 * Set by {@link #ignoreMetadata()}: metadata still to come is dropped.
	 */
	private volatile boolean metadataIgnored;
	private Playlist playlist;
	private RecyclerView.Adapter<TrackHolder> adapter;
	TextView infoView;
	private LocalBroadcastManager broadcastManager;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the bound service's binder is a ServiceBinder whose service
			// implements AudioCacheApi.
			audioCache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
			// Cells bound before the connection showed CacheItem.empty(), so the grid is redrawn.
			audioCache.openCache(getString(R.string.cache_file));
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioCache is null while unbound; toggleCached and onBindViewHolder check for it.
			audioCache = null;
		}
	};

	/**
	 * Hears the playlist manager's results and the audio cache's broadcasts.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No playlist file yet: expand the bundled playlist and save it.
				PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(getString(R.string.playlist_id),
						getString(R.string.playlist_title)).build());
				Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, AudioPlayer.this, PlaylistManager.class);
				expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expand.putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
				expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
				return;
			}
			// A loaded or an expanded playlist both become the grid's playlist.
			if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) || PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				playlist = PlaylistManager.getCurrentPlaylist();
			}
			// Any of these broadcasts may carry an error message.
			String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
			if (message != null) {
				Toast.makeText(AudioPlayer.this, message, Toast.LENGTH_LONG).show();
			}
			// Every broadcast heard redraws the grid, including the cache's STATUS_CHANGE.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		RecyclerView grid = findViewById(R.id.grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		adapter = new TrackAdapter();
		grid.setAdapter(adapter);
		// Inflated once and reused by dialog 2.
		infoView = (TextView) getLayoutInflater().inflate(R.layout.track_info, null);

		IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		for (String name : CACHE_BROADCASTS) {
			filter.addAction(CACHE_BROADCAST + name);
		}
		// The senders add CATEGORY_DEFAULT, and an intent only matches a filter that lists all of
		// its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver is registered before the services below start, so none of their first
		// results is missed.
		broadcastManager.registerReceiver(receiver, filter);

		// Started as well as bound, so the cache service keeps running after onDestroy unbinds.
		startService(new Intent(CACHE_ACTION_START, null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the progress dialog; any other id gets the track info dialog. Cancelling
		// drops both the load's results and any metadata still to come.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ignoreTracks();
					ignoreMetadata();
				}
			});
			return dialog;
		}
		return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * Shows the progress dialog and starts loading the item's track info.
	 */
	void showTrackInfo(AudioItem item) {
		trackInfoReady = false;
		// Cleared so this load's metadata is shown even after an earlier cancel.
		metadataIgnored = false;
		// Progress dialog
		showDialog(3);
		trackLoader = new TrackLoader(audioCache, item, createTrackLoadListener(item));
		trackLoader.start();
	}

	/**
	 * Downloads the item's track, cancels its download, or deletes it from the cache.
	 */
	void toggleCached(AudioItem item) {
		// Nothing happens until the cache service is bound.
		if (audioCache == null) {
			return;
		}
		CacheItem.Status status = audioCache.getCacheItem(item.path).status;
		// An active download is cancelled first, even if a file is also cached for the key.
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
			audioCache.cancelDownload(item.path);
		} else if (audioCache.isFileCached(item.path)) {
			audioCache.deleteCached(item.path);
		} else {
			audioCache.download(item.path);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hands a track load's result on to the UI thread; called on the loader's thread.
	 *
	 * @param trackInfo the track info, or null when the load failed
	 */
	void loadTrackInfo(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo == null) {
			// A failed load with no recorded message posts nothing.
			if (trackInfoError != null) {
				runOnUiThread(createErrorRunnable());
			}
		} else if (trackInfo.metadata == null) {
			runOnUiThread(createInfoRunnable(item));
		} else {
			final MetadataListener listener = createMetadataListener(item);
			final TrackMetadata metadata = trackInfo.metadata;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked on the UI thread when the runnable runs, so a cancel made after
					// posting still drops it.
					if (!metadataIgnored) {
						listener.onMetadataLoaded(metadata);
					}
				}
			});
		}
	}

	/**
	 * Drops the results of the running track load from now on.
	 */
	void ignoreTracks() {
		if (trackLoader != null) {
			trackLoader.ignore();
		}
	}

	/**
	 * Drops the metadata still to come.
	 */
	void ignoreMetadata() {
		metadataIgnored = true;
	}

	/**
	 * Puts the track info fields into the view that dialog 2 shows.
	 */
	void displayTrackInfo() {
		infoView.setText(getString(R.string.track_info_text, infoItemTitle, infoArtist, infoTitle, infoAlbum,
				infoComment, infoItemDescription));
	}

	/**
	 * Subclasses override these four factories to supply their own track-info callbacks.
	 */
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
		return new AudioPlayerTrackLoadListener(this, item);
	}

	MetadataListener createMetadataListener(AudioItem item) {
		return new AudioPlayerMetadataListener(this, item);
	}

	Runnable createInfoRunnable(AudioItem item) {
		return new AudioPlayerInfoRunnable(this, item);
	}

	Runnable createErrorRunnable() {
		return new AudioPlayerErrorRunnable(this);
	}

	/**
	 * A cell of the grid: a track's title and cache state.
	 */
	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;
		final TextView state;
		AudioItem item;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_title);
			state = view.findViewById(R.id.track_state);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			showTrackInfo(item);
		}

		@Override
		public boolean onLongClick(View view) {
			toggleCached(item);
			return true;
		}
	}

	/**
	 * The cells of the current playlist's tracks.
	 */
	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public int getItemCount() {
			return playlist == null ? 0 : playlist.tracks.size();
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			// Holders are reused across positions, so item is replaced on every bind.
			holder.item = playlist.tracks.get(position);
			holder.title.setText(holder.item.title);
			// Until the cache is bound, every cell shows the empty item's state.
			CacheItem cacheItem = audioCache == null ? CacheItem.empty() : audioCache.getCacheItem(holder.item.path);
			CacheItem.Status status = cacheItem.status;
			// A downloaded item is READY again once it has been found in the cache.
			if (cacheItem.downloaded && status == CacheItem.Status.READY) {
				status = CacheItem.Status.DOWNLOADED;
			}
			// cache_states needs one string per Status, in declaration order, since it is indexed
			// by ordinal.
			holder.state.setText(getResources().getStringArray(R.array.cache_states)[status.ordinal()]);
		}
	}
}
