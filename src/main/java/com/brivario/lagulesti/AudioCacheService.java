/*
 * Keeps one audio cache map open at a time and coordinates the helper services that fill and
 * persist it. FileDownloader fetches audio, AudioCacheLoader reads cache files, AudioCacheSaver
 * writes them, and AudioCacheUpdater records downloads in a cache file that is not open. Each
 * helper is started by an intent and reports back through local broadcasts. Four inner receivers,
 * registered in onCreate and unregistered in onDestroy, turn those reports into changes to the
 * map, the loading, saving and pending file names and the pending-download set, then rebroadcast
 * AudioCache events. A static registry keyed by file name passes maps to the saver and between
 * switches. Each started download raises an active-task count and puts the service in the
 * foreground; when the count falls to zero, the map is saved if it changed since the last save and
 * the foreground notification is removed.
 */
package com.brivario.lagulesti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate; every receiver registration and every broadcast helper goes through it, so
     * events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Compared with lastSaveTime by isSaveNeeded; it is stamped on every status change of the open
     * map and on each accepted load or merge.
     */
    private long lastChangeTime;
    /**
     * Stamped only on a SAVED result for the file being saved, so a cancelled or failed save
     * leaves isSaveNeeded true.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file whose map is in cache; empty until one is opened. It is stamped into
     * each download intent so the receivers can tell whether a result belongs to the map open now.
     */
    private String currentFile = "";
    /**
     * The one file the loader is expected to report on; LOADED, CANCELLED and error results for
     * any other name are ignored. An empty string means no load is in flight.
     */
    private String loadingFile;
    /**
     * The one file the saver is expected to report on; the saver receiver ignores results for any
     * other name, and startLoader defers loads of this name.
     */
    private String savingFile;
    /**
     * A file whose load was requested while it was being saved; whichever saver result arrives for
     * that save starts the load.
     */
    private String pendingFile = "";

    /**
     * Raised once per started download by startForegroundNotification and lowered by finishTask,
     * which clamps it at zero.
     */
    private int activeTasks;
    /**
     * Source URIs of downloads started here or reported as downloading; null stands for empty, and
     * a key here makes startDownload return at once.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static registry shared by every instance of this service, created on first put; the saver
     * and the merge path find maps here by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Map for currentFile; replaced by setCurrentFile and mergeCached, and null after onDestroy,
     * which the AudioCacheApi methods check for.
     */
    private AudioCacheMap cache;
    /**
     * When set, receives each status change after cacheStatusListener has broadcast it.
     */
    private StatusListener statusListener;

    /**
     * Handles AudioCacheUpdater results; those arrive for downloads that finished while tagged
     * with a cache file other than the open one.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brivario.lagulesti.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.brivario.lagulesti.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.brivario.lagulesti.extra.PATH");

                // These autoplay extras are present only when FileDownloaderReceiver forwarded the
                // downloader's intent, which it does just for keys missing from the open map.
                if (intent.getBooleanExtra("com.brivario.lagulesti.extra.AUTOPLAY", false)) {

                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.brivario.lagulesti.extra.AUTOPLAY_INTENT");

                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {}
                    }
                }

                // Only a key still in the pending set holds an active-task slot. For example, a
                // download started while file A was open and finished after B was opened, with the
                // key absent from B's map, is still pending here; this SAVED result clears it and
                // ends its task.
                if (!isPendingDownload(key)) {
                    broadCastDownloaded(key, path);
                    return;
                }

                removePendingDownload(key);
                broadCastDownloaded(key, path);
                finishTask();

                return;

            } else if ("com.brivario.lagulesti.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.brivario.lagulesti.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                // A cancelled or failed update ends the task of a still-pending key but broadcasts
                // nothing.
                if (!isPendingDownload(key)) {
                    return;
                }

                removePendingDownload(key);
                finishTask();
                return;

            } else if ("com.brivario.lagulesti.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.brivario.lagulesti.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!isPendingDownload(key)) {
                    return;
                }

                removePendingDownload(key);
                finishTask();
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both ordinary loads tied to loadingFile and
     * merge-and-delete loads that bypass it.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brivario.lagulesti.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // Merge loads are started by mergeAndDelete without setting loadingFile, so
                    // they are judged only by whether mergeCached finds a registered map for the
                    // name.
                    if (intent.getBooleanExtra("com.brivario.lagulesti.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCached(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {

                        // loadingFile is cleared only after this call: when no map is registered
                        // under the name, setCurrentFile calls startLoader, which starts nothing
                        // while the name still equals loadingFile.
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }

                return;

            } else if ("com.brivario.lagulesti.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

                return;

            } else if ("com.brivario.lagulesti.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

                // Remembering the missing file makes later mergeAndDelete calls for it return
                // before starting a load.
                if (intent.getBooleanExtra("com.brivario.lagulesti.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;

            } else if ("com.brivario.lagulesti.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

                // Failed merge loads are dropped without marking the file, so a later
                // mergeAndDelete tries it again.
                if (intent.getBooleanExtra("com.brivario.lagulesti.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFile; each of the three outcomes clears savingFile
     * and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brivario.lagulesti.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {

                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // savingFile is already cleared at this point, so startLoader does not
                        // defer the same file again; startLoader also empties pendingFile when it
                        // matches.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }

                return;

            } else if ("com.brivario.lagulesti.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {

                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }

                return;

            } else if ("com.brivario.lagulesti.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {

                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader reports. A report counts when it carries the open cache file's name
     * or its source URI is already a key in the open map.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFile = intent.getStringExtra("com.brivario.lagulesti.extra.AUDIO_CACHE_FILENAME");

            // Whether the download was started for the cache file that is currently open.
            boolean isCurrentCache = audioCacheFile != null && audioCacheFile.equals(currentFile);

            if ("com.brivario.lagulesti.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.brivario.lagulesti.extra.FROM_URI");

                // The ArraySet makes a repeated DOWNLOADING report for the same key harmless.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {

                    String toPath = intent.getStringExtra("com.brivario.lagulesti.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // This chain is separate from the DOWNLOADING test above; a DOWNLOADING action passes
            // through it without matching.
            if ("com.brivario.lagulesti.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.brivario.lagulesti.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCache || cache.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.brivario.lagulesti.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.brivario.lagulesti.extra.AUTOPLAY", false)) {

                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.brivario.lagulesti.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {}
                            }
                        }

                        // Read before removePendingDownload erases the key. A download tagged with
                        // the open file always ends a task, and finishTask's clamp keeps the count
                        // from going below zero.
                        boolean isPending = isCurrentCache || isPendingDownload(fromUri);

                        removePendingDownload(fromUri);
                        broadCastDownloaded(fromUri, toPath);

                        if (isPending) {
                            finishTask();
                        }
                    }

                    // This runs even when the key was found in the open map, so a download from
                    // another cache file is recorded both here and in that file; the autoplay
                    // extras then stay here, so it plays once.
                    if (!isCurrentCache) {

                        // Not the open cache file: let AudioCacheUpdater record the download in that file.
                        String toPath = intent.getStringExtra("com.brivario.lagulesti.extra.TO_PATH");
                        // Passing the intent only for keys absent from the open map hands the
                        // autoplay extras to the updater, whose SAVED handler then fires them.
                        updateCacheEntry(audioCacheFile, fromUri, toPath, cache.contains(fromUri) ? null : intent);
                    }

                    return;
                }

            } else if ("com.brivario.lagulesti.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.brivario.lagulesti.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {

                    // Both counts default to 0 when absent and are narrowed to int for
                    // setProgress.
                    long bytesProcessed = intent.getLongExtra("com.brivario.lagulesti.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brivario.lagulesti.extra.TOTAL_BYTES", 0);

                    String fileName = "";

                    String toPath = intent.getStringExtra("com.brivario.lagulesti.extra.TO_PATH");

                    if (toPath != null) {
                        fileName = getFileName(toPath);
                    }

                    // The shared builder keeps its title and flags; only the text and progress
                    // change, and the notification id is the one given to startForeground, so the
                    // foreground notification is updated in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)bytesProcessed, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;

            } else if ("com.brivario.lagulesti.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.brivario.lagulesti.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCache || cache.contains(fromUri)) {

                        // No AudioCache broadcast is sent here; the task slot is released only for
                        // the open file or a pending key.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean isPending = isCurrentCache || isPendingDownload(fromUri);

                        if (isPending) {
                            removePendingDownload(fromUri);
                            finishTask();
                        }
                    }
                }

                return;

            } else if ("com.brivario.lagulesti.FileDownloader.broadcast.ERROR".equals(action)) {


                String audioCacheFromUri = intent.getStringExtra("com.brivario.lagulesti.extra.FROM_URI");

                if (audioCacheFromUri != null && audioCacheFromUri.length() > 0) {

                    if (isCurrentCache || cache.contains(audioCacheFromUri)) {

                        cache.setStatus(audioCacheFromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.brivario.lagulesti.extra.ERROR_MESSAGE");

                        // A non-empty message is sent with the URI under FILE; otherwise the
                        // generic error goes out with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(audioCacheFromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean isPending = isCurrentCache || isPendingDownload(audioCacheFromUri);

                        if (isPending) {
                            removePendingDownload(audioCacheFromUri);
                            finishTask();
                        }
                    }
                }

                return;
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists from API 26 on; its id must match the one
        // getNotificationBuilder uses, or the notification would not be posted on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A fresh instance has no map, and AudioCacheMap.EMPTY is compared by identity, so that
        // shared instance is replaced and never used as the live map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
        }

        // Attaching the listener here makes status changes on the first map stamp lastChangeTime
        // and reach listeners.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivario.lagulesti.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivario.lagulesti.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivario.lagulesti.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivario.lagulesti.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivario.lagulesti.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivario.lagulesti.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivario.lagulesti.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivario.lagulesti.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty string lets the equals checks in the receivers compare
                // against a value instead of null.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivario.lagulesti.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivario.lagulesti.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivario.lagulesti.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivario.lagulesti.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // As with savingFile, an empty name means no load is in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivario.lagulesti.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivario.lagulesti.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivario.lagulesti.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are removed before the final save, so that save's result is not handled by
        // this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the map by file name before starting the saver, so nulling cache
        // below does not take the map from the saver.
        saveCurrentCache();

        if (cache != null) {
            // The map may stay in the static registry, so its callbacks into this destroyed
            // service are cut.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.brivario.lagulesti.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.brivario.lagulesti.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

            // An empty FILENAME falls back to the open file; if both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                        (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last successful save.
            if (!intent.getBooleanExtra("com.brivario.lagulesti.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCacheFile(filename);
            }

        } else if (action.equals("com.brivario.lagulesti.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.brivario.lagulesti.extra.FILENAME");

            // Same fallback as for saving; startLoader ignores an empty name.
            if ((filename == null || filename.length() == 0) &&
                        (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            startLoader(filename);

        } else if (action.equals("com.brivario.lagulesti.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.brivario.lagulesti.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.brivario.lagulesti.extra.FROM_URI"),
                          intent.getBooleanExtra("com.brivario.lagulesti.extra.OVERWRITE", false),
                          intent.getBooleanExtra("com.brivario.lagulesti.extra.AUTOPLAY", false),
                          intent.getParcelableExtra("com.brivario.lagulesti.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.brivario.lagulesti.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.brivario.lagulesti.extra.FROM_URI"));
        }

        // The system does not restart the service on its own after it is killed; each command
        // arrives with an explicit intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients reach this service, and through it the AudioCacheApi methods, via the
        // binder.
        return new com.brivario.lagulesti.ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Each call must be matched by one finishTask; every download uses the same notification id,
     * so one foreground notification covers all of them.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeTasks;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sends AudioCacheUpdater a request to mark key as downloaded at path inside the named cache
     * file; the request is dropped when any of the three strings is null or empty.
     */
    private void updateCacheEntry(String filename, String key, String path, Intent intent) {

        if (filename == null || filename.isEmpty()) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        if (path == null || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent("com.brivario.lagulesti.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), com.brivario.lagulesti.AudioCacheUpdater.class);

        if (intent != null) {
            // The downloader's extras are copied first, so the autoplay extras travel with the
            // request and the three explicit puts below take precedence over any same-named extra.
            updaterIntent.putExtras(intent.getExtras());
        }

        updaterIntent.putExtra("com.brivario.lagulesti.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.brivario.lagulesti.extra.KEY", key);
        updaterIntent.putExtra("com.brivario.lagulesti.extra.PATH", path);

        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Stores a per-file flag in the private "AudioCacheService" preferences under "notfound_" plus
     * the name; apply writes in the background, and mergeAndDelete reads the flag.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a load unless the same file is already loading; setting loadingFile also makes later
     * results for other files stale. A file being saved is loaded once its save ends.
     */
    final void startLoader(String filename) {

        if (filename != null && filename.length() > 0) {

            if (filename.equals(savingFile)) {
                pendingFile = filename;
            } else if (!filename.equals(loadingFile)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brivario.lagulesti.extra.FILENAME", filename);
                // The name is recorded before the loader starts, so its result is recognised when
                // it arrives.
                loadingFile = filename;
                startService(intent);

                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * The set is created on first use; removePendingDownload sets it back to null once it empties.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * A null key or a null set both answer false.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void removePendingDownload(String key)
    {
        if (pendingDownloads != null) {

            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise activeTasks to 2; the first result lowers it to 1 and the
     * service stays in the foreground; the second lowers it to 0, saves the open map if it changed
     * and removes the notification.
     */
    private void finishTask() {

        --activeTasks;

        if (activeTasks <= 0) {

            activeTasks = 0;

            saveCurrentCache();

            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so setContentText and setProgress on it carry over between uses; each
     * caller sets its own text.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                        .setContentTitle(this.getString(R.string.status_downloading))
                        .setCategory(android.app.Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Like the other AudioCache broadcasts, this carries CATEGORY_DEFAULT and goes out through the
     * local manager only.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivario.lagulesti.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadCastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivario.lagulesti.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic, the per-file and the message variants all share the ERROR action; listeners
     * tell them apart by the FILE and ERROR_MESSAGE extras, here an empty FILE.
     */
    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadCastError(String file) {

        Intent intent = new Intent();

        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();

        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.TO_PATH", path);
        intent.putExtra("com.brivario.lagulesti.extra.FROM_URI", key);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();

        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.TO_PATH", path);
        intent.putExtra("com.brivario.lagulesti.extra.FROM_URI", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes the open map, under whatever name is given; openCache uses this to store the
     * outgoing map under its own name before switching.
     */
    private void saveCacheFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * An empty name is ignored and a null map removes the entry, so the registry never holds null
     * values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {

            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {

        // Returns null for an empty name and before anything has been registered.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * A second request for the name already being saved is ignored. A request for another name
     * replaces savingFile, after which results for the earlier save no longer match.
     */
    private void startSaving(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0 && map != null) {

            if (!filename.equals(savingFile)) {

                // The saver reads the map from the shared registry by file name.
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.brivario.lagulesti.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Examples: "/data/x/song.mp3" gives "song.mp3"; "C:\dir\a.ogg" gives "a.ogg"; "a\b/c" gives
     * "c", since the backslash is searched only when there is no slash; "plain" is returned
     * unchanged.
     */
    private static String getFileName(String toPath)
    {
        if (toPath == null) {
            return "";
        }

        int indexOfSeparator = toPath.lastIndexOf('/');

        if (indexOfSeparator < 0) {
            indexOfSeparator = toPath.lastIndexOf('\\');
        }

        if (indexOfSeparator >= 0) {

            toPath = toPath.substring(indexOfSeparator + 1);
        }

        return toPath;
    }

    /**
     * Passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * With no map in the registry, a fresh empty map becomes current (with merge set, the current
     * map stays, and the loaded map takes its entries in) and a load is started. Otherwise the
     * registered map is reused, and with merge set the current entries are folded into it.
     */
    private void setCurrentFile(String newFile, boolean merge) {

        AudioCacheMap cachedMap = getCacheMap(newFile);

        if (cachedMap == null) {

            if (!merge || cache == null) {
                cache = new AudioCacheMap(getCacheSize(), deleteListener);
            }
            cache.statusListener = cacheStatusListener;

            putCacheMap(newFile, cache);
            startLoader(newFile);

        } else {

            cachedMap.deleteListener = deleteListener;
            cachedMap.statusListener = cacheStatusListener;

            // The identity check keeps a map from being merged into itself.
            if (merge && cache != null && cachedMap != cache) {
                cachedMap.merge(cache);
            }

            cache = cachedMap;
        }

        currentFile = newFile;
    }

    /**
     * Returns true when a map is registered under filename. Example: with A open on map MA,
     * merging B folds MA into MB, makes MB the open map registered under A, deletes B's stored
     * file, marks B not found and drops B from the registry. The open file itself is never merged.
     */
    private boolean mergeCached(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {

            AudioCacheMap cachedMap = getCacheMap(filename);

            if (cachedMap != null) {

                if (cachedMap != null) {

                    cachedMap.deleteListener = deleteListener;
                    cachedMap.statusListener = cacheStatusListener;

                    if (cachedMap != cache && cache != null) {
                        cachedMap.merge(cache);
                    }

                    cache = cachedMap;

                    putCacheMap(currentFile, cache);
                }

                // The merged file is no longer needed: delete it and remember it as gone.
                File file = getFileStreamPath(filename);

                String path = file.getAbsolutePath();

                if (file.exists()) {

                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            //Intentionally empty.
                        }
                    });

                    deleteTask.execute(path);
                }

                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Saves under currentFile; startSaving ignores the request when no file is open.
     */
    private void saveCurrentCache() {

        if (isSaveNeeded()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Example: changed at 1000 ms and saved at 900 ms gives true; after a SAVED at 1200 ms it
     * gives false until the next change. Both start at 0, so a fresh service reports no save
     * needed.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Given to every map this service creates or adopts, so deletions a map carries out itself
     * reach listeners as DELETED or as an error message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String key, String path, boolean result) {

            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change of the open map stamps lastChangeTime, which is what makes later saves
     * happen, and is broadcast with the key under FILE.
     */
    private StatusListener cacheStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brivario.lagulesti.extra.STATUS", status.name());
            intent.putExtra("com.brivario.lagulesti.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivario.lagulesti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivario.lagulesti.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brivario.lagulesti.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These AudioCacheApi members answer from the open map and fall back to empty results, or do
     * nothing, when no map exists.
     */
    @Override
    public boolean containsItem(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public boolean isFileCached(String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public void setFlag(String key, boolean flag) {

        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {

        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {

        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {

        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    @Override
    public String getCachePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public String getCacheName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * A plain download: no overwrite, no autoplay and no play intent.
     */
    @Override
    public boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists (status
     * READY plus ALREADY_IN_CACHE), or when a download was started. Returns false when there is no
     * map, the URI is empty or the network is unavailable. A cached key whose file is gone is
     * downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {

        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Built before the checks so it is ready for startForeground; the early returns leave it
        // unused.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        boolean error = cache == null ||
                                fromUri == null || fromUri.length() <= 0;

        if (error) {
            return false;
        }

        boolean proceed = false;

        if (!overwrite && cache.isCached(fromUri)) {

            String toPath = cache.getPath(fromUri);
            File file = new File(toPath);

            if (file.exists()) {

                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);

                return true;

            } else {
                proceed = true;
            }

        } else {
            proceed = true;
        }

        if (proceed) {

            if (!NetworkUtils.isAvailable()) {
                return false;
            }

            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            File directory = new File(cache.getDirectory());

            if (!directory.exists()) {
                directory.mkdirs();
            }

            // A new file name is generated for each download and stored before TO_PATH is read, so
            // the path sent to the downloader uses it.
            String fileName = cache.generateFileName(fromUri);

            cache.setFileName(fromUri, fileName);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.brivario.lagulesti.extra.FROM_URI", fromUri);
            intent.putExtra("com.brivario.lagulesti.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.brivario.lagulesti.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.brivario.lagulesti.extra.AUTOPLAY", autoPlay);
            // Tags the download with the open file, so results arriving after a switch go to
            // AudioCacheUpdater instead of the new map.
            intent.putExtra("com.brivario.lagulesti.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.brivario.lagulesti.extra.TIMESTAMP", System.currentTimeMillis());

            if (playIntent != null) {
                intent.putExtra("com.brivario.lagulesti.extra.AUTOPLAY_INTENT", playIntent);
            }

            // The overwrite argument only decides whether the cache check above is skipped; the
            // downloader always gets false.
            intent.putExtra("com.brivario.lagulesti.extra.OVERWRITE", false);

            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");

            intent.putStringArrayListExtra("com.brivario.lagulesti.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // The task is counted and the service made foreground before the downloader starts;
            // the key becomes pending right after.
            startForegroundNotification(notification);
            startService(intent);

            addPendingDownload(fromUri);
        }

        return true;
    }

    /**
     * Asks the downloader to cancel only queued or downloading keys. The pending set and task
     * count are cleared when its CANCELLED report comes back, not here.
     */
    public void cancelDownload(String key)
    {
        if (cache != null && key != null && key.length() > 0) {

            CacheItem.Status state = cache.getStatus(key);

            boolean cancel =
                    state == CacheItem.Status.QUEUED ||
                            state == CacheItem.Status.DOWNLOADING;

            if (cancel) {

                final Intent intent = new Intent("com.brivario.lagulesti.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.brivario.lagulesti.extra.FROM_URI", key);
                intent.putExtra("com.brivario.lagulesti.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brivario.lagulesti.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, no network or an uncached key. It returns true when
     * there is no path, without changing anything. A missing file only resets the flags, while an
     * existing one is deleted in the background and the map is updated in the callback.
     */
    @Override
    public boolean deleteCached(String key) {

        if (cache != null && key != null && key.length() > 0) {

            if (!NetworkUtils.isAvailable()) {
                return false;
            }

            if (!cache.isCached(key)) {
                return false;
            }

            final String path = cache.getPath(key);

            if (path == null || path.length() <= 0) {
                return true;
            }

            File file = new File(path);

            if (file.exists()) {

                // The map the key was deleted from, even when the cache is switched or the service
                // destroyed meanwhile.
                final AudioCacheMap map = cache;

                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onResult(boolean result) {

                        if (result) {

                            map.setDownloaded(key, false);
                            map.setStatus(key, CacheItem.Status.READY);

                            broadcastDeleted(key, path);

                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                deleteTask.execute(path);

            } else {

                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Files flagged not found are skipped, and so is the open file. Otherwise the loader is
     * started with MERGE_AND_DELETE and loadingFile untouched, so an ordinary load in flight is
     * not disturbed.
     */
    @Override
    public void mergeAndDelete(String filename) {

        if (filename.length() <= 0) {
            return;
        }

        boolean isNotFound = false;

        if (filename.length() > 0) {

            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (isNotFound) {
            return;
        }

        if (!filename.equals(currentFile)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brivario.lagulesti.extra.FILENAME", filename);
            intent.putExtra("com.brivario.lagulesti.extra.MERGE_AND_DELETE", true);
            AudioCacheService.this.startService(intent);
        }
    }

    /**
     * Example: with entries gathered before any file was opened, opening A keeps them (merge).
     * Opening B later registers and saves A's map under A, then switches to B's registered map or
     * to a fresh one that is loaded. Reopening the current file does nothing.
     */
    @Override
    public void openCache(String filename) {

        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {

            if (filename.equals(currentFile)) {
                return;
            }

            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }

            putCacheMap(currentFile, cache);
            saveCacheFile(currentFile);
        }

        setCurrentFile(filename, false);
    }
}
