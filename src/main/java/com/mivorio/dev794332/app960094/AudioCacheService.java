/*
 * Runs as an Android service that keeps an in-memory map of cached audio items, keyed by download
 * URL, and passes the work on to other services by intent: FileDownloader for downloads,
 * AudioCacheLoader and AudioCacheSaver for map files, and AudioCacheUpdater to record a download
 * in a map file that is not current. Clients drive it through start intents or by binding and
 * calling its public methods, and it answers with local broadcasts. The inner receivers take the
 * helpers' broadcasts, update currentCacheMap, pendingDownloads and activeDownloads, and send
 * results on. Maps reach the helpers through a static table keyed by map filename, so only the
 * filename travels in intents. savingFilename and loadingFilename each track one request in
 * flight, and change and save timestamps decide whether the map still needs saving.
 */
package com.mivorio.dev794332.app960094;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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

/**
 * Both entry paths, start intents handled in onStartCommand and direct calls through the
 * ServiceBinder returned by onBind, act on the same currentCacheMap and the same counters.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{

    /**
     * Static, so it outlives any one service instance and can be reached through putCacheMap and
     * getCacheMap by code that holds only a filename. It stays null until the first put with a
     * non-empty filename, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the private SharedPreferences file that holds the notfound_ flags written by
     * markNotFound and read by isMarkedNotFound.
     */
    private static final String audioCacheSettings = "AudioCacheService";
    /**
     * Action that only starts the service.
     */
    private static final String ACTION_START = "com.mivorio.dev794332.app960094.AudioCache.action.START";
    /**
     * Constant identifying the saveCache action.
     */
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev794332.app960094.AudioCache.action.SAVE_CACHE";
    /**
     * Constant identifying the loadCache action.
     */
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev794332.app960094.AudioCache.action.LOAD_CACHE";
    /**
     * Constant identifying the set item action, which onStartCommand ignores.
     */
    private static final String ACTION_SET_ITEM = "com.mivorio.dev794332.app960094.AudioCache.action.SET_ITEM";
    /**
     * Constant identifying the download action.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev794332.app960094.AudioCache.action.DOWNLOAD";
    /**
     * Constant identifying the delete action.
     */
    private static final String ACTION_DELETE = "com.mivorio.dev794332.app960094.AudioCache.action.DELETE";
    /**
     * Constant identifying the only_if_changed extra. This indicates that the cache should only be saved if it has
     * unsaved changes.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev794332.app960094.extra.ONLY_IF_CHANGED";
    /**
     * Constant identifying the merge_and_delete extra.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev794332.app960094.extra.MERGE_AND_DELETE";
    /**
     * Constant identifying the cache map filename extra.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app960094.extra.FILENAME";
    /**
     * Constant identifying the download URL.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app960094.extra.FROM_URI";
    /**
     * Keys for extras put on the intents sent to the downloader and updater, and read from the
     * broadcasts that come back from them.
     */
    private static final String EXTRA_TO_PATH = "com.mivorio.dev794332.app960094.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app960094.extra.ACCEPT_HEADER";
    /**
     * Holds System.currentTimeMillis() taken when a download or cancel request is built.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev794332.app960094.extra.TIMESTAMP";
    /**
     * Carries a list of MIME types; startDownload puts only text/html in it.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app960094.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.mivorio.dev794332.app960094.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev794332.app960094.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev794332.app960094.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev794332.app960094.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app960094.extra.OVERWRITE";

    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app960094.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev794332.app960094.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev794332.app960094.extra.TOTAL_BYTES";
    /**
     * Names the map file that was current when a download or cancel was requested;
     * FileDownloaderReceiver compares it with currentFilename to tell whether a broadcast belongs
     * to the map in use.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev794332.app960094.extra.AUDIO_CACHE_FILENAME";

    /**
     * Actions this service sends to its own clients, as opposed to the FileDownloader,
     * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater actions it listens for.
     */
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev794332.app960094.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev794332.app960094.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_LOADED = "com.mivorio.dev794332.app960094.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev794332.app960094.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev794332.app960094.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev794332.app960094.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev794332.app960094.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app960094.AudioCache.broadcast.ERROR";
    /**
     * Optional second receiver of status changes; statusListener forwards each change to it after
     * broadcasting, and skips it while it is null.
     */
    private CacheStatusCallback listener;

    /**
     * Sent by statusListener for each item status change, with the enum name in EXTRA_STATUS and
     * the item key in EXTRA_FILE.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev794332.app960094.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app960094.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev794332.app960094.extra.FILE";

    /**
     * Wall-clock time of the latest change to the current map, stamped by statusListener and by a
     * finished load or merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms the filename held in savingFilename, to the time that save
     * started (savingTime), so a change made while it ran stays unsaved.
     */
    private long lastSaveTime;
    /**
     * Start time of the save tracked in savingFilename; it is copied into lastSaveTime only when
     * that save's SAVED broadcast arrives.
     */
    private long savingTime;

    /**
     * Raised once per download that startDownload starts. Lowered on each finished,
     * cancelled or failed download that belongs to this instance. Never below zero.
     */
    private int activeDownloads;

    /**
     * Notification channel for the download notification; onCreate creates it on Android O and
     * later, the releases that require channels.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes only the
     * text and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URLs started here or reported as downloading that have not yet finished, been cancelled or
     * failed. Created lazily and set back to null when its last entry is removed, so null and
     * empty mean the same.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or empty when there is none. saveToFile ignores a second
     * request for this name, and the saver receiver acts only on broadcasts for it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in flight, or empty. loadCache skips a repeat request for it, and the
     * loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it.
     */
    private String loadingFilename;
    /**
     * Filename of the map in use. It stays empty until setCurrentCache names one, and until then
     * save and load requests that carry no filename do nothing.
     */
    private String currentFilename = "";
    /**
     * Filename to load once the running save ends; the saver receiver starts that load and clears
     * the name on SAVED, CANCELLED or ERROR.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so the
     * traffic stays inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Reports the outcome of a delete done by an AudioCacheMap: success goes out as DELETED, and
     * failure as an ERROR whose localized message names the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
    {
        /**
         * Fires when an attempt to delete a file has completed
         *
         * @param key     The key that identifies the deleted item
         * @param path    The path that the file was deleted from
         * @param deleted True if the file was deleted successfully
         */
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Java runs field initializers in declaration order, so mapListener above is already set here
     * while statusListener further down is still null; onCreate attaches statusListener before the
     * map is used.
     */
    private AudioCacheMap currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any method that
        // broadcasts runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older releases NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, with no lights, vibration, badge or lock-screen content, keeps the
            // download notification quiet and off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or EMPTY map with a fresh one, so the rest of the class can assume a
        // usable currentCacheMap after creation.
        if (this.currentCacheMap == null || this.currentCacheMap == AudioCacheMap.EMPTY) {
            this.currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
        }
        // Attached here and not in the field initializer, because statusListener is not yet
        // assigned when that initializer runs.
        this.currentCacheMap.statusCallback = this.statusListener;

        // Listens for the five FileDownloader actions. The handler separates downloads for the
        // current map from those started for another map by their EXTRA_AUDIO_CACHE_FILENAME.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev794332.app960094.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev794332.app960094.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev794332.app960094.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev794332.app960094.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev794332.app960094.FileDownloader.broadcast.ERROR");
            // A filter matches an intent only when every category on the intent is also in the
            // filter, so this lets broadcasts that carry CATEGORY_DEFAULT through.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev794332.app960094.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev794332.app960094.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev794332.app960094.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first saveToFile call for any name goes
                // ahead.
                this.savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first loadCache call for any name goes
                // ahead.
                this.loadingFilename = "";
            }
        }

        // Reports the outcome of AudioCacheUpdater runs, which are started for downloads that
        // finished while a different map was current.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev794332.app960094.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev794332.app960094.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev794332.app960094.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects every start intent to carry an action. ACTION_START only brings the service up
        // and falls through to the return.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty filename falls back to the current map's file; when both are
                // empty, saveToFile does nothing.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // With ONLY_IF_CHANGED set, the save runs only when some change came after the
                // start time of the last confirmed save.
                if (!onlyIfChanged || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Same fallback as for saving; loadCache drops an empty name or one that is
                // already loading.
                this.loadCache(filename);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The PendingIntent travels with the download request, and the DOWNLOADED
                    // handlers send it when the autoplay flag is set.
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    this.startDownload(fromUri, overwrite, autoplay, autoplayPendingIntent);
                } else if (action.equals(ACTION_DELETE)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    this.deleteCache(fromUri);
                }
            }
        }
        // Not sticky: after the process is killed, the system restarts the service only if start
        // requests are still waiting.
        return START_NOT_STICKY;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Counted here so the receivers call stopForeground only when the last started download
        // ends. startForeground with the same id replaces the notification instead of adding
        // another.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the current map to its own file when hasUnsavedChanges is true. It runs when the
     * download count reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.saveToFile(this.currentFilename, this.currentCacheMap);
        }
    }
    /**
     * Saves the in-memory cache to a file
     *
     * @param filename The filename to save to
     */

    private void saveCache(String filename) {
        this.saveToFile(filename, this.currentCacheMap);
    }

    /**
     * Saves a cache map to a file
     *
     * @param filename The filename to save to
     * @param cacheMap The cache map to save
     */
    private void saveToFile(String filename, AudioCacheMap cacheMap) {
        // Ignores an empty name, a null map, or a name that is already being saved; in the last
        // case the second request is dropped, not queued.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered in the static table under the filename, and only the filename
            // goes into the intent.
            putCacheMap(filename, cacheMap);
            serviceIntent.putExtra(EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            // Recorded before the saver starts, so a change stamped after this moment still counts
            // as unsaved when SAVED arrives. Example: a change at 1000, savingTime 1500, another
            // change at 1700; after SAVED, lastSaveTime is 1500, and 1700 > 1500 keeps the map
            // dirty.
            this.savingTime = System.currentTimeMillis();
            // On Android O and later ContextCompat calls startForegroundService; on older releases
            // it falls back to startService.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Loads a cache map from a file
     *
     * @param filename The filename to load from
     */
    final void loadCache(String filename) {
        // A repeat load of the name in flight is ignored until a loader broadcast clears
        // loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFilename = filename;
            startService(loadIntent);
            // A load started directly for the queued name removes it from the queue, so the saver
            // receiver does not start it a second time.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Passing a null map removes the registration. A null or empty name is ignored in both cases,
     * which also keeps nulls out of the ConcurrentHashMap, since that map rejects them.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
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
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Asks the loader to read another map file so that it can be merged into the current one.
     * filename must not be null. Names marked not found and the current file are skipped, so a
     * file that was already merged and deleted is not requested again.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(this.currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            // When the LOADED broadcast carries this flag, AudioCacheLoaderReceiver takes its
            // merge branch.
            loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loadIntent);
        }
    }

    /**
     * Registers the current map under its filename first, so the save started next writes this
     * map; with an empty current filename both steps do nothing.
     */
    private void flushAndSave() {
        putCacheMap(this.currentFilename, this.currentCacheMap);
        this.saveCache(this.currentFilename);
    }

    /**
     * Switch the current cache map to the map identified by a filename
     *
     * @param filename  The filename to switch to
     * @param mergeCurrent Whether to merge the current map into an already loaded map for the filename
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        // If no map is registered under the filename, a placeholder map becomes current at once
        // (the map in use when mergeCurrent is true, else an empty one), is registered, and a load
        // is started. The LOADED broadcast calls back here with mergeCurrent true to merge the
        // placeholder into the loaded map.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            if (!mergeCurrent) {
                this.currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
            }
            this.currentCacheMap.statusCallback = this.statusListener;
            putCacheMap(filename, this.currentCacheMap);
            this.loadCache(filename);
        } else {
            // A map taken from the static table may have had its callbacks cleared by an earlier
            // onDestroy, so this instance's listeners are set again.
            cacheMap.mapListener = this.mapListener;
            cacheMap.statusCallback = this.statusListener;
            // A map is never merged into itself, and when mergeCurrent is false the previous map
            // is left untouched.
            if (mergeCurrent && this.currentCacheMap != null && cacheMap != this.currentCacheMap) {
                cacheMap.merge(this.currentCacheMap);
            }
            this.currentCacheMap = cacheMap;
        }
        // Set last in both branches, so currentFilename names the map that currentCacheMap now
        // holds.
        this.currentFilename = filename;
    }

    /**
     * Switch the current cache to the specified map
     *
     * @param filename The filename of the cache map
     */
    public final void setCurrentCache(String filename) {

        // filename must not be null; an empty name is ignored. Example: with current name "" a
        // call to setCurrentCache("a") runs switchCache("a", true) and carries the unnamed map's
        // items over; with current "a" a call to setCurrentCache("b") saves "a" first, then
        // switches without merging.
        if (filename.length() > 0) {
            if (this.currentCacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is saved before the switch, which keeps its changes in its own
                // file, because switchCache replaces currentCacheMap.
                this.flushAndSave();
            }
            // Also reached when currentCacheMap is null, where there is nothing to flush or merge.
            switchCache(filename, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // True when the newest change stamp comes after the start of the last confirmed save. Both
        // start at 0, so a new instance counts as unchanged until the first stamped change.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Adds a URL to the list of pending downloads
     *
     * @param fromUri The download URL
     */
    private void addPendingDownload(String fromUri) {
        // Created on first use; adding a URL that is already present leaves the set unchanged.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * The shared builder keeps its last content text and progress, so each caller sets the text it
     * needs before build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Starts downloading an item into the cache
     *
     * @param fromUri    The URL of the item to be downloaded
     * @param overwrite  Download again even if the item is already cached
     * @param autoplay   True to play the item automatically once it has been downloaded
     * @param autoplayIntent Optional intent sent to start playback after the download
     * @return Success or failure of the initial steps. This does not indicate the actual result of the download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL that is already pending returns true without starting a second download or raising
        // activeDownloads.
        if (this.isPendingDownload(fromUri)) {
            return true;
        }
        if (this.currentCacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached item is reused only while its file still exists; when the file is gone, the
        // code falls through and downloads it again.
        if (!overwrite && this.currentCacheMap.isCached(fromUri)) {
            String toPath = this.currentCacheMap.getPath(fromUri);
            File toPathFile = new File(toPath);
            if (toPathFile.exists()) {
                // Reported as READY and ALREADY_IN_CACHE; no notification is shown and
                // activeDownloads stays the same.
                this.currentCacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                this.broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // When the cache is unavailable, the call returns false.
        if (CacheSettings.isCacheAvailable()) {
            this.currentCacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
            File pathDir = new File(this.currentCacheMap.getDirectory());
            // Creates the cache directory and any missing parents before the downloader writes
            // into it; an existing directory is left as it is.
            pathDir.mkdirs();
            final String completePath = this.currentCacheMap.createFilename(fromUri);
            // The path is stored in the map first, so the TO_PATH extra below is read back from
            // the map and not taken from completePath.
            this.currentCacheMap.setFilename(fromUri, completePath);
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadIntent.putExtra(EXTRA_TO_PATH, this.currentCacheMap.getPath(fromUri));
            // The downloader is asked for audio content, and the list below is passed under
            // EXTRA_UNACCEPTABLE_MIME_TYPES.
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the download with the current map's filename, which the receivers compare with
            // currentFilename later, even after the map has been switched.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
            long now = System.currentTimeMillis();
            downloadIntent.putExtra(EXTRA_TIMESTAMP, now);
            if (autoplayIntent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }

            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> htmlMimeType = new ArrayList<>();
            htmlMimeType.add("text/html");
            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, htmlMimeType);
            // Only a download that is started raises activeDownloads. The count falls only on the
            // completion, cancel and error broadcasts handled in the receivers.
            Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Raises activeDownloads and puts the service in the foreground before the downloader
            // is started.
            this.showForegroundNotification(notification);
            this.startService(downloadIntent);
            // Marked pending after the start, so a later call with the same URL returns at the
            // first check.
            this.addPendingDownload(fromUri);
            return true;
        }
         return false;
    }

    /**
     * Cancels a download
     *
     * @param fromUri The item to cancel
     */
    public final void cancelDownload(String fromUri) {
        // Only items that are QUEUED or DOWNLOADING are cancelled, and any other status makes this
        // a no-op. The count and the pending set change only when the downloader's CANCELLED
        // broadcast arrives.
        if (this.currentCacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = this.currentCacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                long now = System.currentTimeMillis();
                // Sent as a start command with a CANCEL action to FileDownloader itself, carrying
                // the URL, a timestamp and the current map's filename.
                Intent cancelIntent = new Intent("com.mivorio.dev794332.app960094.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, now);
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a cached item is found with the cache available, before the delete runs,
     * and the outcome arrives later as DELETED or ERROR. Returns false for an empty key, an item
     * that is not cached, or an unavailable cache.
     */
    public final boolean deleteCache(String key) {
        if (this.currentCacheMap != null && key != null && key.length() > 0 && CacheSettings.isCacheAvailable() && this.currentCacheMap.isCached(key)) {
            final String path = this.currentCacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the currentCacheMap field when the delete finishes, so it
                    // updates whichever map is current at that moment.
                    FileDeleteTask.FileDeleteCallback deleteListener = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                currentCacheMap.setDownloaded(key, false);
                                currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new FileDeleteTask(deleteListener).execute(path);
                } else {
                    // A file already missing from disk counts as deleted, and no broadcast is
                    // sent.
                    this.currentCacheMap.setDownloaded(key, false);
                    this.currentCacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the current map's directory, not its filename, and an empty string when no map is
     * set.
     */
    public final String getCurrentCache() {
        String directory = "";
        if (this.currentCacheMap != null) {
            directory = this.currentCacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * Falls back to CacheItem.empty() when no map is set.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem cachedItem;
        if (this.currentCacheMap != null) {
            cachedItem = this.currentCacheMap.getItem(key);
        } else {
            cachedItem = CacheItem.empty();
        }
        return cachedItem;
    }

    /**
     * Answers with the map's hasItem, and false when no map is set.
     */
    public final boolean isDownloaded(String key) {
        boolean downloaded;
        if (this.currentCacheMap != null) {
            downloaded = this.currentCacheMap.hasItem(key);
        } else {
            downloaded = false;
        }
        return downloaded;
    }

    public final boolean isCached(String key) {
        boolean present;
        if (this.currentCacheMap != null) {
            present = this.currentCacheMap.isCached(key);
        } else {
            present = false;
        }
        return present;
    }

    /**
     * This setter and the ones below write to the current map only, and do nothing when there is
     * none.
     */
    public final void setCacheFlag(String key, boolean flag) {
        if (this.currentCacheMap != null) {
            this.currentCacheMap.setDownloaded(key, flag);
        }
    }

    public final void setCacheProgress(String key, int progress) {
        if (this.currentCacheMap != null) {
            this.currentCacheMap.setProgress(key, progress);
        }
    }

    public final void setCacheStatus(String key, CacheItem.CacheItemStatus status) {
        if (this.currentCacheMap != null) {
            this.currentCacheMap.setStatus(key, status);
        }
    }

    public final void setCacheProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (this.currentCacheMap != null) {
            this.currentCacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Empty string when no map is set; otherwise whatever the map returns for the key.
     */
    public final String getCachePath(String key) {
        String path = "";
        if (this.currentCacheMap != null) {
            path = this.currentCacheMap.getPath(key);
        }
        return path;
    }

    public final String getCacheTempPath(String key) {
        String temppath = "";
        if (this.currentCacheMap != null) {
            temppath = this.currentCacheMap.getTempPath(key);
        }
        return temppath;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no helper broadcast reaches this
        // instance after it is destroyed.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets saveIfChanged below start a save even while one for the
            // same name is in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current map, which saveToFile also leaves registered in the static table.
        this.saveIfChanged();
        if (this.currentCacheMap != null) {
            // Callbacks are cleared so that a map kept in the static table does not call back into
            // this destroyed instance.
            this.currentCacheMap.statusCallback = null;
            this.currentCacheMap.mapListener = null;
        }
        this.currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each call creates a new ServiceBinder wrapping this instance.
        IBinder binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    /**
     * Broadcasts that an item has been downloaded.
     *
     * @param fromUri The download URL
     * @param toPath  The path of the cached file
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent for a finished download, from both the downloader receiver and the updater
        // receiver.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that an item has already been cached.
     *
     * @param fromUri The download URL
     * @param toPath  The path of the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by startDownload in place of a download when the cached file still exists.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that the named cache has been loaded.
     *
     * @param filename The filename of the cache map
     */

    final void broadcastLoaded(String filename) {
        // Sent with the filename after a load or a merge completes.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that an action has been cancelled.
     *
     * @param filename The cache map filename being loaded or saved
     */
    final void broadcastCancelled(String filename) {
        // Sent when the tracked load or save reports CANCELLED.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        // Carries the item key under EXTRA_FROM_URI and the path of the removed file under
        // EXTRA_TO_PATH.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error.
     */
    final void broadcastError() {
        // EXTRA_FILE is an empty string here because no item key applies, as with a failed load or
        // save.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to one item: the key goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Mark the specified cache map file as not found on disk.
     *
     * @param context  The current context
     * @param filename The filename of the cache map that was not found
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag key is "notfound_" followed by the filename, stored in the private
            // preferences file named by audioCacheSettings.
            SharedPreferences prefs = context.getSharedPreferences(audioCacheSettings, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so isMarkedNotFound sees the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Checks if the specified cache map file had previously been marked as not found on disk.
     *
     * @param context  The current context
     * @param filename The filename of the cache map to check
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        // False for an empty name or a key that was never set.
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(audioCacheSettings, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
        }
        return result;
    }

    static int getDefaultCacheSize() {
        // Size passed to each AudioCacheMap this class creates.
        return 1024;
    }

    private CacheStatusCallback statusListener = new CacheStatusCallback()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // The stamp makes hasUnsavedChanges true until a save that began after this moment is
            // confirmed.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // status must not be null, because name() is called on it; the enum travels as its
            // name string.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(broadcastIntent);

            // Forwarded after the broadcast, and only when a listener has been set.
            if (listener != null) {

                listener.onStatusChanged(key, status);

            }
        }
    };

    /**
     * Handles AudioCacheLoader results for normal loads and for merge-and-delete requests. Normal
     * results are matched against currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge branch: the loaded map of the other file takes in the current map and
                    // becomes current under the current filename, and the other file is deleted
                    // and marked not found.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // A merge of the current file into itself is ignored.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            // Nothing happens when no map is registered under the loaded name.
                            if (cacheMap != null) {
                                cacheMap.mapListener = mapListener;
                                cacheMap.statusCallback = statusListener;
                                if (cacheMap != currentCacheMap && currentCacheMap != null) {
                                    cacheMap.merge(currentCacheMap);
                                }
                                currentCacheMap = cacheMap;
                                // Registering under currentFilename makes the merged map the one
                                // that later saves write; with an empty current filename,
                                // putCacheMap ignores the call.
                                putCacheMap(currentFilename, currentCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used; the not-found mark below is
                                    // written either way.
                                    FileDeleteTask.FileDeleteCallback deleteListener = new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                        }
                                    };
                                    new FileDeleteTask(deleteListener).execute(path);
                                }
                                // The mark keeps mergeAndDelete from requesting this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Drops the registration under the old name, leaving the
                                        // merged map registered only under the current filename.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamped so the merged map counts as unsaved and the next
                                // saveIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Matched against currentFilename rather than loadingFilename, so a load
                        // finishing for the map in use is applied through switchCache.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so a new loadCache for the same name is accepted only
                        // after this handler finishes.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // The cache was switched during the load; the loaded map stays registered.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only the tracked load is reported; cancels for other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // For a merge request a missing file is only recorded, so later mergeAndDelete
                // calls skip it, and no error is broadcast.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev794332.app960094.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors from merge requests are dropped, and the current map stays as it was.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map status changes, client broadcasts, notification
     * updates and changes to the download count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            String cacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was requested while the same map file was current. Broadcasts
            // for another map still update the current map when it holds the URL.
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.mivorio.dev794332.app960094.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // The set ignores a URL that startDownload has already added.
                    addPendingDownload(fromUri);
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(downloadIntent);
                }
            }

            // A separate if chain from the one above; the actions are distinct, so at most one
            // branch runs per broadcast.
            if ("com.mivorio.dev794332.app960094.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCacheMap.setDownloaded(fromUri, true);
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // Playback starts only when the download carried both the autoplay flag
                        // and a PendingIntent.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException cex) {

                                }
                            }
                        }

                        // Read before the URL is removed below, because the count check after the
                        // broadcast needs it.
                        boolean isPendingDownload = isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Worked case: two downloads started, count 2. The first DOWNLOADED lowers
                        // it to 1 and the notification stays; the second lowers it to 0, which
                        // saves a changed map and removes the foreground notification.
                        if (isCurrentCache || isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }

                    // A download tagged with another map's file is handed to AudioCacheUpdater so
                    // that file records it, whether or not the current map also held the URL.
                    if (!isCurrentCache)
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.mivorio.dev794332.app960094.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader broadcast, autoplay extras
                            // included, then sets the map filename, key and path explicitly.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }

                    }
                }
            } else if ("com.mivorio.dev794332.app960094.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCacheMap.hasItem(fromUri))) {

                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    String filename = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path != null) {
                        // Takes the text after the last forward slash, or after the last backslash
                        // when there is none. Example: "/x/y/track.mp3" gives "track.mp3", and a
                        // path with neither character is shown whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = path.substring(pos + 1);
                        } else {
                            filename = path;
                        }
                    }
                    // Updates the notification id used by startForeground, so the foreground
                    // notification shows the file name and progress. Missing byte counts read as
                    // 0, and both counts are narrowed to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev794332.app960094.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The status changes only when the URL belongs to the current map; the count
                    // falls only for downloads of the current map or those pending here.
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri))
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            } else if ("com.mivorio.dev794332.app960094.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The error is handled only when the URL belongs to the current map or is pending
                // here; other errors are ignored.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCacheMap.hasItem(fromUri) || isPendingDownload(fromUri))) {
                    if (isCurrentCache || currentCacheMap.hasItem(fromUri))
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is passed on with the URL; without one, the
                    // generic error with no key is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. It acts only on the save named in savingFilename, and each
     * outcome frees that slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override

        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.mivorio.dev794332.app960094.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime forward, and only to that save's
                    // start time.
                    lastSaveTime = savingTime;
                    Intent saverIntent = new Intent();
                    saverIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(saverIntent);
                    // Cleared so the next saveToFile for this name is accepted.
                    savingFilename = "";
                    // The queued load starts only after the save has ended, whatever its outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app960094.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // CANCELLED and ERROR leave lastSaveTime unchanged, so the map still counts as
                    // unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app960094.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads recorded in a map file other than the
     * current one, keyed by EXTRA_KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev794332.app960094.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay for such downloads fires here, once the updater reports the other
                    // map file as saved.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException cex) {

                            }
                        }
                    }

                    // When FileDownloaderReceiver has already removed the URL and lowered the
                    // count, this branch is skipped and only the DOWNLOADED broadcast is repeated,
                    // so the count does not fall twice.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev794332.app960094.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancel and error from the updater only settle the count and the pending set
                    // for a pending URL; no client broadcast is sent.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app960094.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
