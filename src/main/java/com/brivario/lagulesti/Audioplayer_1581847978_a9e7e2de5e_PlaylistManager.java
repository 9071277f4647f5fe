/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action. Each job records its progress as a PlaylistStatus, kept in the
 * instance and also written to private SharedPreferences, so the static status helpers can read it
 * from any ContextWrapper even when no service instance exists. Results go out as local
 * broadcasts. A loaded or expanded playlist is also kept in the static currentPlaylist, which
 * expand and save take as input, so a load or setCurrentPlaylist call must come before them.
 * Cancellation arrives through onStartCommand on the main thread, which sets volatile flags and
 * cancels the live loader or expander.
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

public class Audioplayer_1581847978_a9e7e2de5e_PlaylistManager extends IntentService {

    // Intent actions
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Expand reads the four string-array resource ids, EXTRA_FILENAME and
     * EXTRA_SAVE_AFTER_EXPANDING, and uses currentPlaylist as the base.
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Save writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Cancel takes effect in onStartCommand as soon as it is delivered, without waiting behind the
     * running job.
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast receiver actions
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * The expanded broadcast carries only EXTRA_PLAYLIST_ID, while the loaded broadcast carries
     * the filename as well.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent with EXTRA_STATUS set to the status loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING
     * or LOADING), plus EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when they are non-null.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent extras
    static final String EXTRA_FILENAME = "com.brivario.lagulesti.PlaylistManager.extra.FILENAME";
    static final String EXTRA_TITLES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivario.lagulesti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.brivario.lagulesti.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivario.lagulesti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long value; zero or less accepts a file of any age, and a load intent without it falls
     * back to one day in onHandleIntent.
     */
    static final String EXTRA_MAX_AGE_MILISECS = "com.brivario.lagulesti.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.brivario.lagulesti.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read and cancel them from the main thread; the loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with the static getter and
     * setter.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The last status set by this instance; broadcastError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by ACTION_CANCEL in onStartCommand; checked after a load and before an expansion is
     * built.
     */
    volatile private boolean cancelled = false;

    /**
     * Name of the preferences file that holds the status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.brivario.lagulesti.Audioplayer_1581847978_a9e7e2de5e.PlaylistManager";

    public Audioplayer_1581847978_a9e7e2de5e_PlaylistManager() {
        super("Audioplayer_1581847978_a9e7e2de5e_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file, whatever
     * its age. If the service is already performing a task this action will be queued.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filenameExtra)
    {
        // An explicit intent, so it is delivered to this service only.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581847978_a9e7e2de5e_PlaylistManager.class);
        
        // Fill extras
        intent.putExtra(EXTRA_FILENAME, filenameExtra);
        // Zero disables the age check in loadPlaylist; without this extra the one-day default
        // would reject older files.
        intent.putExtra(EXTRA_MAX_AGE_MILISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from the specified file.
     * @param filename the name of the source file.
     * @param maxAgeMilliSecs the maximum accepted age of the file; zero or less accepts any age.
     * @return playlist, loaded from the file. Null if unable to load the playlist from this file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Stays null unless the load finishes without cancellation or failure and the file is
        // young enough.
        Playlist pPlaylist = null;

        // Kept in the field so that onStartCommand and onDestroy can mark this loader cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured against the moment the request
                // started.
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Check the age
                    long ageMilliSecs = startTime - loader.timestamp;

                    // Example: with a one-day limit of 86400000 ms and a timestamp two hours
                    // before startTime, the age is 7200000 and is accepted. When the limit is
                    // positive, a timestamp later than startTime gives a negative age, which is
                    // rejected as STALE.
                    if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs))
                    {
                        pPlaylist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks the cancel flags
                        // and sends its broadcast.
                        AudioService.onPlaylistLoaded(pPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    // When the loader was only cancelled, the status stays LOADING and null is
                    // returned; onHandleIntent then sees the cancelled loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This clause must stay ahead of the IOException clause because
                // FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pPlaylist;
    }

    /**
     * Reads the persisted value rather than the instance field, so callers need no reference to a
     * running service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((settings != null) && settings.contains("STATUS"))
        {
            // A stored string that names no enum constant would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A static method, so the static field initializers can call it while the class is being
     * initialized.
     */
    public static String getActionPrefix()
    {
        return "com.brivario.lagulesti.Audioplayer_1581847978_a9e7e2de5e.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist pPlaylist)
    {
        currentPlaylist = pPlaylist;
    }

    private void savePlaylist(Playlist pPlaylist, String filename)
    {
        boolean bSaved = false;

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((pPlaylist != null) && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field; onDestroy leaves it running while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(pPlaylist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    // SAVED and the saved broadcast happen only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    bSaved = true;

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!bSaved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and the preferences together; commit writes synchronously, so the static
     * readers see the new status at once.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum name so that getStatus can turn it back with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers compare the persisted status, so they reflect the last step any instance
     * recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||(status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||(status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is not cancelled, so a write in progress is allowed to finish; a
        // load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so a missing name goes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist pPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel flag set on the service, loader or expander discards the result,
                    // even after loadPlaylist has returned a playlist.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pPlaylist != null) {
                            if (pPlaylist != null) {
                                // Send the result back as a broadcast
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = pPlaylist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // CANCELLED_LOADING replaces whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                String filename;
                setStatus(PlaylistStatus.EXPANDING);

                // Takes one read of the static field so that the whole job works on the same base
                // playlist.
                Playlist pBasePlaylist = currentPlaylist;

                if (pBasePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                boolean bSaveAfterExpanding = false;

                Playlist pExpandedPlaylist = null;

                String basePlaylistId = pBasePlaylist != null ? pBasePlaylist.id : null;

                // All four ids must be sent: the default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING if
                // saving was requested.
                if (!"".equals(filename))
                {
                    bSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Checked before the expander exists, so a cancel that arrived earlier stops the
                // job without reading resources.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, pBasePlaylist != null ? pBasePlaylist.id : null);
                    return;
                }
                else if (pBasePlaylist != null)
                {
                    Resources resources = getResources();

                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(pBasePlaylist.id, pBasePlaylist.title);

                        if (expander != null) {

                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] files = resources.getStringArray(filesArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                            // The expanded playlist takes its title, subtitle, description and
                            // version from the base playlist.
                            expander.title = pBasePlaylist.title;
                            expander.subtitle = pBasePlaylist.subtitle;
                            expander.description = pBasePlaylist.description;
                            expander.version = pBasePlaylist.version;

                            pExpandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expander wins even if build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (pExpandedPlaylist != null) {
                    // The status is EXPANDED before AudioService and the broadcast receivers hear
                    // of the result.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(pExpandedPlaylist);

                    if (pExpandedPlaylist != null) {
                        // Send the result back as a broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = pExpandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pExpandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast, so a failed save changes the
                    // status to ERROR_SAVING only after receivers were told the expansion
                    // succeeded.
                    if (bSaveAfterExpanding) {
                        savePlaylist(pExpandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // The save is reported as in progress before savePlaylist checks its inputs.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a cancel
     * acts while another job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still running or pending.
                stopSelf();
            }
        }

        // The super call still queues every intent, including ACTION_CANCEL, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
