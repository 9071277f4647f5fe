/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, selected by the intent action. Each step records its status both in a field and in
 * private shared preferences, so the static helpers can read it from any component without a
 * service instance, and each result is reported through local broadcasts. The loaded or expanded
 * playlist is kept in a static field, so an EXPAND or SAVE request works on whatever a previous
 * LOAD or setCurrentPlaylist left there. A CANCEL request is handled on the main thread in
 * onStartCommand, which flags the loader and expander that the worker checks.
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

public class Audioplayer_1581847990_2625314df4_PlaylistManager extends IntentService {
    /**
     * Every intent action, including the broadcast actions, is built on this prefix, while extras
     * use EXTRA_PREFIX; getActionPrefix exposes it so receivers can match the broadcasts.
     */
    private final static String ACTION_PREFIX = "com.brivario.lagulesti.Audioplayer_1581847990_2625314df4.PlaylistManager.";
    private final static String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private final static String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private final static String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private final static String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private final static String EXTRA_PREFIX = "com.brivario.lagulesti.PlaylistManager.extra.";
    private final static String FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
            + "broadcast.";
    private final static String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_SAVED";
    private final static String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private final static String STATUS = EXTRA_PREFIX + "STATUS";
    private final static String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";
    private final static String PREFS_NAME = "com.brivario.lagulesti.Audioplayer_1581847990_2625314df4.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays available to later EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL request and read by the worker; nothing resets it, so it
     * stays true for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audioplayer_1581847990_2625314df4_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super(Audioplayer_1581847990_2625314df4_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that loads the given playlist file whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1581847990_2625314df4_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        // Zero makes loadPlaylist accept any file age; an intent without this extra gets the
        // one-day default in onHandleIntent.
        intent.putExtra(MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without cancelling or failing and the file
     * age passes, after setting FRESH and handing it to AudioService; otherwise it returns null
     * and leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMs) {
        PlaylistStatus nextStatus = null;
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel the read while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so the time spent loading is not counted in the file's
                // age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileTimeInMs = loader.timestamp;
                    // With a one-day limit of 86,400,000 ms, a file written two hours ago has an
                    // age of 7,200,000 ms and is accepted; a timestamp later than now gives a
                    // negative age, which is rejected unless the limit is non-positive.
                    final long ageInMs = (currentTime - fileTimeInMs);
                    // A non-positive maximum age accepts a file of any age.
                    if ((maxAgeInMs <= 0) || ((ageInMs >= 0) && (ageInMs <= maxAgeInMs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        nextStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    nextStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // instead of ERROR_LOADING.
                nextStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // A cancelled read leaves nextStatus null, so the status stays LOADING here and the caller
        // decides what to report.
        if (nextStatus != null) {
            setStatus(nextStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the fixed preferences name lets any
     * ContextWrapper read what setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code provide the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581847990_2625314df4_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast before
     * anything is written; otherwise status goes SAVING then SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, but onDestroy leaves it running because the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * broadcastError reads the status field, so callers must set the new status before
     * broadcasting for the error to carry it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable because this runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * Receivers must allow for a missing filename or playlist id, as each is added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it answers correctly from components that hold no reference
     * to the service; UNKNOWN yields false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a write in progress finishes; only a pending or
        // running loader or expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent
     *        An intent specifying the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Set before the file name is checked so that any later failure overwrites it with
                // its own status.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME);
                // Default maximum age is one day.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation takes precedence even when a playlist was loaded, so the result is
                // then reported as CANCELLED_LOADING.
                if ((cancelled)
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed or stale
                        // load keeps the previous one.
                        currentPlaylist = playlist;
                        intent2.putExtra(FILENAME, fileName);
                        intent2.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    intent2.putExtra(STATUS, status.name());
                    intent2.putExtra(FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID, 0);
                    final String expandedName = intent.getStringExtra(FILENAME);
                    // Saving needs the flag and a name that is not empty; a null name passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(expandedName)))
                            && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                                    false));
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // stops the expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL or onDestroy can stop the build; the
                            // id, title and the metadata copied below carry over from the old
                            // playlist.
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                expander.author = oldPlaylist.author;
                                expander.source = oldPlaylist.source;
                                // The four arrays are passed together as parallel track data.
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during the build wins over any playlist it produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been handed the new playlist.
                            currentPlaylist = newPlaylist;
                            intent2.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Runs after the PLAYLIST_EXPANDED broadcast, so receivers see the
                        // expansion before any PLAYLIST_SAVED or save error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, expandedName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again and may replace it at once with ERROR_SAVING for
                // a null playlist or name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still busy with an earlier request; the intent still reaches
        // onHandleIntent, where it does nothing.
        if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
