/*
 * Runs playlist work on an IntentService's background thread: LOAD reads a playlist file through a
 * Playlist.PlaylistLoader, EXPAND builds a new playlist from the current one plus track arrays
 * taken from string-array resources, and SAVE writes the current playlist to a file. Results go
 * out as local broadcasts (loaded, not loaded, expanded, saved, error) that carry the filename,
 * the playlist id or the status name. Each status change is kept in a volatile field and also
 * committed to private SharedPreferences under "STATUS", so the static helpers can tell other
 * components whether loading, expanding or saving is under way. The static currentPlaylist links
 * requests: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it. CANCEL is acted on
 * in onStartCommand on the main thread, which marks the loader and expander cancelled while queued
 * work is still running.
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

public class Audioplayer_1581847889_05cc5d4533_PlaylistManager extends IntentService
{
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance and is shared with the static accessors below.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by CANCEL and never reset here, so after it is set a later LOAD in the same instance ends
   * as CANCELLED_LOADING and EXPAND as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1581847889_05cc5d4533_PlaylistManager()
  {
    super("Audioplayer_1581847889_05cc5d4533_PlaylistManager");
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A loader that is saving is left alone, so destroying the service doesn't cancel a write;
    // otherwise a running or pending load is marked CANCELLED by setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
    {
      if ((this.loader.isRunning()) || (this.loader.isPending())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // CANCEL is handled here because onHandleIntent takes intents one at a time in order, so a
      // queued CANCEL would run only after the work it is meant to stop.
      if ("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still handed on to be queued for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String path = intent.getStringExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is missing; createLoadIntent passes 0, which turns
        // off the age check in loadPlaylist.
        long maxAgeMillisecs = intent.getLongExtra("com.brivario.lagulesti.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist p = null;
        // A null or empty path ends as ERROR_LOADING with an error broadcast, and no load is
        // attempted.
        if ((path != null) && (!"".equals(path)))
        {
          p = loadPlaylist(path, maxAgeMillisecs);
          // Cancellation is checked after the load returns, so a CANCEL that has arrived by then
          // discards even a playlist that was read successfully.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(path, null);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(path, null);
          return;
        }
        // Here p is null for NOT_FOUND, STALE or ERROR_LOADING; the NOT_LOADED broadcast carries
        // that status name so receivers can tell these cases apart.
        if (p != null)
        {
          if (p != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = p;
            broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME", path);
            broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.PLAYLIST_ID", p.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME", path);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        Playlist playlist;
        if ("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // EXPAND works on whatever playlist the last successful LOAD, EXPAND or
          // setCurrentPlaylist left behind; with none, it ends as ERROR_EXPANDING with no id.
          playlist = currentPlaylist;
          if (playlist != null)
          {
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra("com.brivario.lagulesti.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.brivario.lagulesti.PlaylistManager.extra.TITLES_RES_ID", 0);

            int descriptionsResId = intent.getIntExtra("com.brivario.lagulesti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

            int trackTypesResId = intent.getIntExtra("com.brivario.lagulesti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME");

            // Saving needs the flag and a filename other than the empty string; a null filename
            // passes this test and then fails in savePlaylist as ERROR_SAVING, after the EXPANDED
            // broadcast.
            boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.brivario.lagulesti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist p = null;
            // A CANCEL that arrived before this request reports CANCELLED_EXPANDING without
            // building anything.
            if (this.cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              return;
            }
            else if (playlist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // A new expander is made for each request with the current playlist's id and
                // title; description, artwork, author and category are copied across before the
                // tracks are added.
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                if (this.expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                  this.expander.description = playlist.description;

                  this.expander.artwork = playlist.artwork;

                  this.expander.author = playlist.author;

                  this.expander.category = playlist.category;

                  p = this.expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                }
              }
            }

            // A cancel during addTracks or build is caught here and discards p even if build
            // returned one.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }

            if (p != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // currentPlaylist is replaced with the expanded one just after.
              AudioService.onPlaylistExpanded(p);
              if (p != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = p;
                broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.PLAYLIST_ID", p.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
              // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING, and each step is persisted.
              if (saveAfterExpanding) {
                savePlaylist(p, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if ("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          // With no current playlist, savePlaylist reports ERROR_SAVING.
          savePlaylist(currentPlaylist, intent.getStringExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME"));
        }
        else
        {
          "com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.action.CANCEL".equals(action);
        }
      }
    }
  }

  /**
   * Returns a playlist only if the loader neither was cancelled nor failed and the file's
   * timestamp passes the age check; that case sets FRESH and notifies AudioService. Otherwise it
   * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status at LOADING if
   * the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist p = null;
    try
    {
      // Stored in the field before load starts, so onStartCommand and onDestroy can mark it
      // cancelled while it is loading.
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null)
      {
        // The clock is read before loading, so the time spent loading doesn't count toward the
        // playlist's age.
        long t = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive max age rejects playlists that are older than it or dated in the future
          long diff = t - this.loader.timestamp;
          // With the one-day default (86,400,000 ms), a playlist stamped 2 hours earlier gives a
          // diff of 7,200,000 and is FRESH, one stamped 25 hours earlier gives 90,000,000 and is
          // STALE, and a max age of 0 accepts any timestamp.
          if ((maxAgeMillisecs <= 0L) || ((diff >= 0L) && (diff <= maxAgeMillisecs)))
          {
            p = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    }
    catch (FileNotFoundException exc)
    {
      // FileNotFoundException is a subclass of IOException, so it is caught first to report
      // NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException exc)
    {
      exc.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return p;
  }

  private void savePlaylist(Playlist p, String filename)
  {
    // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
    if ((p == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the loader field is replaced, so onDestroy, which skips cancelling
    // while the status is SAVING, leaves this write running.
    setStatus(PlaylistStatus.SAVING);

    this.loader = new Playlist.PlaylistLoader(p);


    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException exc)
    {
      exc.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void saveStatus(String keyName, PlaylistStatus status)
  {
    SharedPreferences settings = getSharedPreferences("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(keyName, status.name());

        // commit() writes synchronously, so readStatus in another component sees the new value as
        // soon as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
   * if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper cw)
  {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = cw.getSharedPreferences("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return s;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // The max age of 0 turns off the freshness check, so a load started this way accepts a
    // playlist of any age.
    Intent intent = new Intent("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.action.LOAD", null, context, Audioplayer_1581847889_05cc5d4533_PlaylistManager.class);

    intent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME", filename);

    intent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  private void setStatus(PlaylistStatus status)
  {
    // The only place where status changes after it is initialised, which keeps the field and the
    // stored preference in step; the field supplies the STATUS extra of broadcasts.
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Filename and playlist id are added only when they are non-null, so receivers must allow for
   * these extras being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null) {
      broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.brivario.lagulesti.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Reads the persisted status, so any component can ask without binding to this service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus s = readStatus(cw);
    return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus s = readStatus(cw);
    return s == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus s = readStatus(cw);
    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }

  /**
   * Lets other code set the playlist that EXPAND and SAVE act on.
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Common prefix of the action and broadcast names used here; the extra keys use a different
   * prefix.
   */
  public static String getActionPrefix() {
    return "com.brivario.lagulesti.Audioplayer_1581847889_05cc5d4533.PlaylistManager.";
  }
}
