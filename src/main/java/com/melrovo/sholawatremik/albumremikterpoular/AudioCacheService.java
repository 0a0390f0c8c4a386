/*
 * Runs an Android service that keeps an in-memory AudioCacheMap for a named cache file and drives
 * the helper services around it: FileDownloader fetches audio, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater applies finished downloads to
 * a cache file that is no longer current. Requests arrive as start intents or as direct calls from
 * clients bound through ServiceBinder, and results come back as local broadcasts to four inner
 * receivers registered in onCreate and unregistered in onDestroy. The receivers and the methods
 * share the current map and its name, a set of pending download keys with a matching
 * active-download count, and two timestamps that decide whether the map needs saving. While that
 * count is above zero the service runs in the foreground with a progress notification; when it
 * falls to zero, unsaved changes are flushed. A static registry maps cache file names to maps so a
 * map can be looked up by name.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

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
 * Clients reach these methods either by binding, which returns a ServiceBinder around this
 * instance, or by start intents handled in onStartCommand; each outcome is reported back as a
 * local broadcast.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the private preferences store, shared by preload and the static markNotFound so both
     * read and write the same flags.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * The preference key is this prefix plus the cache file name, for example "notfound_" + "b"
     * for a file named b; a true value makes preload skip that name.
     */
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Static, so it outlives any one service instance; it stays null until the first registerCache
     * call with a non-empty name. A ConcurrentHashMap accepts no null values, which is why
     * registerCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name under which the current map is loaded and saved; empty until setActiveFile runs. It is
     * stamped on each download and cancel request so the downloader receiver can tell whether a
     * broadcast belongs to the map that is current now.
     */
    private String currentFileName = "";
    /**
     * A name to load once the running save ends; each saver outcome starts loading it and then
     * clears it.
     */
    private String nextFileName = "";
    /**
     * Name of the save in flight. startSaving refuses a second save of the same name while it is
     * set, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Time at which the in-flight save was started.
     */
    private long savingStartedTime;
    /**
     * Name of the load in flight; startLoading skips a repeat request for it, and loader CANCELLED
     * or ERROR broadcasts only count when they name it.
     */
    private String loadingFileName;


    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager.
     */
    private FileDownloaderReceiver downloaderReceiver;


    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Set to the current time on every status change reported by the map and after each load or
     * merge; compared with lastPersistedTime by isDirty.
     */
    private long lastModifiedTime;
    /**
     * Taken from savingStartedTime when a matching SAVED broadcast arrives. For example, a save
     * started at 1000 ms, a change at 1005 ms and SAVED at 1010 ms leave 1000 < 1005, so the map
     * stays dirty.
     */
    private long lastPersistedTime;

    /**
     * Keys whose downloads have been counted in activeDownloads, so each completion decrements the
     * count once; set to null when it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;



    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the text and bar
     * of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of downloads keeping the service in the foreground; raised in download and on
     * DOWNLOADING for keys not yet pending, lowered through decrementActive, which never lets it
     * go below zero.
     */
    private int activeDownloads;
    /**
     * Channel id shared by the channel created in onCreate and the notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";



    /** True when sendSetDownloaded sends for these names, so the updater's reply announces it. */
    private static boolean goesToUpdater(String currentFileName, String toPath) {
        // Both names must be non-empty; for example a cache name "a" with an empty path gives
        // false. The downloader receiver uses the same test to decide whether it or the updater
        // reply announces a finished download.
        return currentFileName != null && !currentFileName.isEmpty() && toPath != null && !toPath.isEmpty();
    }

    /**
     * Hands a finished download that was started for another cache file to AudioCacheUpdater, so
     * the entry lands in that file's map instead of the current one; it returns quietly when
     * either name or the key is empty.
     */
    private void sendSetDownloaded(String currentFileName, String fromUri, String toPath, Intent source) {
        if (!goesToUpdater(currentFileName, toPath)) return;
        if (fromUri == null || fromUri.isEmpty()) return;

        // An explicit intent that carries both the action and the target class, so it reaches
        // AudioCacheUpdater directly.
        Intent updaterIntent = new Intent(
                "com.melrovo.sholawatremik.albumremikterpoular.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
        );

        if (source != null) {
            // Copies every extra of the downloader broadcast, including AUTOPLAY and
            // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver later reads from the updater's
            // SAVED reply.
            updaterIntent.putExtras(source.getExtras());
        }

        // These extras are put after the copied ones, so they replace any copied values under the
        // same keys.
        updaterIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUDIO_CACHE_FILENAME", currentFileName);
        updaterIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.KEY", fromUri);
        updaterIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PATH", toPath);

        // ContextCompat starts a foreground service on API 26 and above and a plain service below.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A null map removes the name from the registry, an empty or null name is ignored, and the
     * registry is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null) return;
        if (cache != null) {
            cacheRegistry.put(fileName, cache);
        } else {
            cacheRegistry.remove(fileName);
        }
    }

    public static AudioCacheMap getCache(String fileName) {
        // Returns null for an empty name and before any map has been registered.
        if (fileName == null || fileName.length() <= 0 || cacheRegistry == null) return null;
        return cacheRegistry.get(fileName);
    }

    /**
     * Equal timestamps count as clean. A change in the same millisecond as the start of a confirmed
     * save therefore counts as saved.
     */
    private boolean isDirty() {
        // For example, a change at 2000 ms and a confirmed save started at 1500 ms make the map
        // dirty.
        return lastModifiedTime > lastPersistedTime;
    }

    /**
     * Saves the current map under currentFileName only when isDirty holds; startSaving then
     * ignores an empty current name, so nothing is saved before a file is active. Called from
     * onDestroy and when the last active download ends.
     */
    private void flushIfChanged() {
        if (!isDirty()) return;
        System.currentTimeMillis();
        saveCacheFor(currentFileName);
    }

    final void startLoading(String fileName) {
        // A repeat request for the name already loading is dropped, so one load runs per name
        // until its outcome clears loadingFileName.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME", fileName);
        // Recorded before the service starts, so a loader broadcast that names it is recognised by
        // the loader receiver.
        loadingFileName = fileName;
        startService(loaderIntent);
        // A name that was waiting to be loaded after a save is now loading, so the wait is cleared
        // and the saver receiver will not start it again.
        if (fileName.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        // Skips an empty name, a null map or a second save of the name already being saved.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is placed in the static registry under that
        // name before the saver starts.
        registerCache(fileName, cache);
        saverIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Captured before the saver starts, so changes made during the save have later timestamps
        // and keep the map dirty after SAVED.
        savingStartedTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current and the file is
     * loaded in the background. The current entries are merged into it only when merge is set. An
     * existing map is reused with this service's listeners attached.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        // When a LOADED broadcast for the current name later arrives, the loader receiver calls
        // this again with merge set, taking whatever map is then registered under the name and
        // merging the current entries into it.
        AudioCacheMap existingCache = getCache(fileName);
        if (existingCache == null) {
            // The old map is kept in a local so its entries can be merged into the new one; for
            // example, the first setActiveFile call passes merge as true, so entries added before
            // any file was active carry over.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(mapListener);
            if (merge && previous != null) {
                cache.mergeFrom(previous);
            }
            // The fresh map reports status changes to serviceListener, is registered under the
            // name and then filled by a background load.
            cache.statusListener = serviceListener;
            registerCache(fileName, cache);
            startLoading(fileName);
        } else {
            // A map reused from the registry may carry listeners of an earlier instance, so both
            // are replaced with this service's.
            existingCache.deleteListener = mapListener;
            existingCache.statusListener = serviceListener;
            // The merge is skipped when the registered map already is the current one, since
            // merging a map into itself adds nothing.
            if (merge && cache != null && existingCache != cache) {
                existingCache.mergeFrom(cache);
            }
            cache = existingCache;
        }
        currentFileName = fileName;
    }

    /**
     * Loads another cache file in the background with MERGE_AND_DELETE set; when it loads,
     * mergeAndDelete folds the current entries into it, makes it current and deletes the file. The
     * current file and names already flagged as not found are skipped.
     */
    public final void preload(String fileName) {
        if (fileName.length() <= 0) return;

        // don't preload files we already tried to preload and didn't find
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean( PREF_NOT_FOUND_PREFIX + fileName, false );
            }
        }
        if (notFound) return;
        if (fileName.equals(currentFileName)) return;

        // loadingFileName is not set here, so startLoading's duplicate check does not see this
        // load and the loader receiver's CANCELLED and ERROR handling leaves it alone.
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME", fileName);
        // The loader receiver reads this flag back from the loader's broadcasts to choose the
        // merge path.
        loaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    /**
     * Static and given a Context so it can write the flag for any name; apply writes the
     * preference in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREF_NOT_FOUND_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for an empty name, the current name or a name with no registered map.
     * Otherwise the loaded map takes over as current: the current entries are merged into it, it
     * is registered under currentFileName, the file is deleted, the name is flagged as not found
     * and its registry entry is removed. For example, current "a" with map A and loaded "b" with
     * map B end with cache B holding A's entries, "a" mapped to B and "b" gone.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;

        AudioCacheMap fileCache = getCache(fileName);
        if (fileCache == null) return false;

        if (fileCache != null) {
            fileCache.deleteListener = mapListener;
            fileCache.statusListener = serviceListener;
            if (fileCache != cache && cache != null) {
                fileCache.mergeFrom(cache);
            }
            // From here on the loaded map is the current map, and it is stored under the current
            // name so the next save writes it there.
            cache = fileCache;
            registerCache(currentFileName, cache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(fileName);
        String filePath = file.getAbsolutePath();
        boolean exists = file.exists();

        if (exists) {
            // The delete runs asynchronously and its result is not used.
            new FileDeleter( new FileDeleter.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                }
            } ).execute(filePath);
        }
        // Flagging the name keeps preload from loading this file again.
        markNotFound(this, fileName);

        if (fileName != null && fileName.length() > 0) {
            // Removing the registry entry last leaves the same map reachable only under the
            // current name.
            if (cacheRegistry != null) {
                cacheRegistry.remove(fileName);
            }
        }
        return true;
    }


    /**
     * Turns a delete result reported by the map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map; every public method checks it for null because onDestroy sets it to null.
     * The field initializer runs before onCreate, which then attaches serviceListener.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers are registered below and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced with a fresh one, so status listeners are
        // never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = serviceListener;

        // Each receiver is created and registered once; the null checks keep a second onCreate
        // from registering it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.ERROR");
            // The default category is added to each filter, matching the category set on the
            // broadcasts these receivers handle.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load can be in flight for a newly registered receiver, so the tracked
                // names start empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast changes state during teardown; the
        // reply to the save started below therefore reaches no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The flush must run before the map is cleared because saveCacheFor passes the current
        // map, which startSaving also keeps in the static registry.
        flushIfChanged();
        if (cache != null) {
            // Listeners are detached because the map may stay reachable through the static
            // registry after this instance is gone.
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
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, a clean map is not saved; for example, changes at 2000 ms
            // after a save started at 2500 ms skip the save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCacheFor(fileName);
            }
        } else if (action.equals("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME");
            // Same fallback as for saving: a missing or empty name means the current file.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoading(fileName);
        } else if (action.equals("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
            // The PendingIntent is passed through the downloader and sent when the download
            // finishes with autoplay set.
            PendingIntent onDownloaded = intent.getParcelableExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, onDownloaded);
        } else if (action.equals("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Removes the key and drops the set once it is empty, which keeps isPending's null check in
     * step with an empty set.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads == null) return;
        pendingDownloads.remove(fromUri);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    /**
     * Lowers the count and clamps it at zero; at zero it saves the map if dirty and leaves the
     * foreground, removing the notification. For example, two downloads give 2 → 1, which keeps
     * the notification, then 1 → 0, which flushes and stops it.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            flushIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once with setOnlyAlertOnce, so repeated progress updates change the notification
     * without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'; for
     * example "music/song.mp3" gives "song.mp3", a name without separators is returned unchanged
     * and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) index = path.lastIndexOf('\\');
        return index >= 0 ? path.substring(index + 1) : path;
    }

    /**
     * Returns true when the key is already pending, without sending a second request, and false
     * when there is no map, the key is empty or storage is unavailable. A cached entry whose file
     * still exists is set READY and announced with ALREADY_IN_CACHE; otherwise the service goes
     * foreground, queues the entry and starts FileDownloader.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onDownloaded) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry whose file is missing falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            if (new File(toPath).exists()) {
                cache.setState(fromUri, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }

        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();
        // The count is raised before the service enters the foreground; trackPending below makes
        // sure the completion broadcast lowers it once.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory if it does not exist yet, before the downloader writes into
        // it.
        new File(cache.getDirectory()).mkdirs();

        // The generated path is stored in the map first, so the intent below and later getPath
        // calls return the same path.
        String toPath = cache.generatePath(fromUri);
        cache.setPath(fromUri, toPath);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH", cache.getPath(fromUri));
        downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", autoplay);
        // Stamps the download with the cache name current now; if the active file changes before
        // it finishes, the DOWNLOADED broadcast is routed to AudioCacheUpdater for this name.
        downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TIMESTAMP", System.currentTimeMillis());
        if (onDownloaded != null) {
            downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", onDownloaded);
        }

        downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.OVERWRITE", false);
        // The downloader is given text/html as an unacceptable MIME type for this request.
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(downloaderIntent);
        // Runs on the same thread that will deliver the DOWNLOADING broadcast later, so that
        // broadcast finds the key already pending and does not count it again.
        trackPending(fromUri);
        return true;
    }

    /**
     * Returns false when there is no map, the key is empty, storage is unavailable or the entry is
     * not cached; otherwise true, even though a file delete finishes later. The entry stays in the
     * map, marked not cached and READY.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isStorageAvailable())
            return false;

        if (!cache.isCached(fromUri))
            return false;

        final String toPath = cache.getPath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            cache.setCached(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                }).execute(toPath);
            } else {
                cache.setCached(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Does nothing for the current name. The first activation adopts the name and merges the
     * existing entries; a later switch saves the current map under the old name and then switches
     * without merging. With no map the switch happens without a save.
     */
    public final void setActiveFile(String fileName) {
        if (fileName.length() <= 0) return;
        if (cache != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            // Registered again before the save so the saver finds this map under the old name even
            // if the registry entry changed.
            registerCache(currentFileName, cache);
            saveCacheFor(currentFileName);
        }
        setCurrentFile(fileName, false);
    }

    /**
     * Changes go through the map, whose statusListener is serviceListener, so a change it reports
     * marks the map dirty and is broadcast.
     */
    public final void setItemFlag(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry produces a cancel request; its state changes when the
     * downloader's CANCELLED broadcast returns.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cache.getState( fromUri );
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent downloaderIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.TIMESTAMP", System.currentTimeMillis() );
            downloaderIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(downloaderIntent);
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        // CacheItem.empty is returned in place of null once the map is gone.
        if (cache != null) return cache.getItem( fromUri );
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return (cache != null && cache.contains(fromUri));
    }

    public final boolean isCached(String fromUri) {
        return (cache != null && cache.isCached(fromUri));
    }

    public final String getFilePath(String fromUri) {
        // An empty string stands for no path when the map is gone.
        if (cache != null)  return cache.getPath(fromUri);
        return "";
    }

    /**
     * All broadcast helpers send through LocalBroadcastManager, so only receivers inside this app
     * see them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * The key travels in the FILE extra, next to the message.
     */
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A generic error carries an empty FILE extra and no message.
     */
    final void broadcastGenericError() {
        Intent genericErrorIntent = new Intent();
        genericErrorIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.ERROR");
        genericErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        genericErrorIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILE", "");
        broadcastManager.sendBroadcast(genericErrorIntent);
    }

    final boolean isPending(String fromUri) {
        // False for a null key and while no download is pending.
        if (pendingDownloads == null || fromUri == null) return false;
        return pendingDownloads.contains(fromUri);
    }

    private void saveCacheFor(String fileName) {
        // Always saves the current map; the name decides only where it is written.
        startSaving(fileName, cache);
    }

    private void trackPending(String fromUri) {
        // The set is created on first use, and adding a key that is already pending changes
        // nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Package-private and set in onCreate; every broadcast helper depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * An optional listener that receives each status change after the STATUS_CHANGE broadcast.
     */
    private AudioCacheController.AudioCacheListener listener;

    /**
     * Attached to every map made current, it marks the map dirty, broadcasts the new state by its
     * enum name and then forwards the change to listener.
     */
    private AudioCacheController.AudioCacheListener serviceListener = new AudioCacheController.AudioCacheListener() {
        @Override
        public void onStatusChanged(String s, CacheItem.CacheState v) {
            lastModifiedTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATUS", v.name());
            broadcast.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILE", s);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(s, v);
            }
        }
    };

    /**
     * Handles FileDownloader broadcasts. A broadcast counts when it carries the current cache name
     * or when the current map already holds its key; a finished download for another cache name is
     * also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // This local shadows the field; it is the cache name stamped on the download when it
            // was requested.
            String currentFileName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUDIO_CACHE_FILENAME");
            // we make sure this download is for the current cache
            boolean forCurrentCache = currentFileName != null && currentFileName.equals(AudioCacheService.this.currentFileName);

            if ("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                // this is a first on-going download. we must keep track of it
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH");
                        // The key is also tracked and counted here, so downloads started elsewhere
                        // can still be cleared from pending on completion.
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Only a key not yet pending raises the count, so a download started by
                        // download() is not counted twice.
                        if (!isPending(fromUri)) {
                            activeDownloads++;
                        }
                        trackPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                // this download is now complete, as far as FileDownloader is concerned. Let's see if
                // we need to do additional processing.
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH");
                        // The entry is marked cached before it is announced, so listeners of the
                        // DOWNLOADED broadcast already see it as cached.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                        // A download handed to AudioCacheUpdater is announced by its reply.
                        boolean viaUpdater = !forCurrentCache && goesToUpdater(currentFileName, toPath);
                        if (autoplay && !viaUpdater) {
                            // execute the intent we carried
                            PendingIntent onDownloaded = intent.getParcelableExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT");
                            if (onDownloaded != null) {
                                try {
                                    onDownloaded.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending clears the key, so the count is lowered only
                        // for a download that was counted.
                        boolean pending = (forCurrentCache || isPending(fromUri));
                        removePending(fromUri);
                        if (!viaUpdater) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (pending) {
                            decrementActive();
                        }
                    }
                    // Runs even when the current map does not hold the key, so the download still
                    // reaches the map of the cache it was started for.
                    if (!forCurrentCache) {
                        String toPath = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH");
                        sendSetDownloaded(currentFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) fileName = fileNameOf(toPath);
                        // The byte counts are narrowed to int for the progress bar, and the
                        // notification shows the downloaded file's name taken from its path.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The entry is marked cancelled only when it belongs to the current map.
                    if (forCurrentCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // Pending cleanup is separate from the state change, so a counted download is
                    // released even if its entry is missing from the map.
                    if (forCurrentCache || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on; otherwise a
                        // generic error is broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastGenericError();
                        }
                    }
                    if (forCurrentCache || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Acts only on saver broadcasts naming the save in flight; each outcome clears savingFileName
     * and then starts loading any name waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String saved = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME");
                if (saved != null && saved.equals(savingFileName)) {
                    // Marks the cache clean as of the save's start. Changes made while the save
                    // ran therefore stay dirty.
                    lastPersistedTime = savingStartedTime;
                    savingFileName = "";
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME", saved);
                    broadcastManager.sendBroadcast(broadcast);

                    // The waiting name is copied to a local before loading, because startLoading
                    // clears nextFileName only when it matches.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        String fileName = nextFileName;
                        startLoading(fileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        String load = nextFileName;
                        startLoading(load);
                        nextFileName = "";
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastGenericError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        String load = nextFileName;
                        startLoading(load);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts. A merge load calls mergeAndDelete; a plain load is applied only
     * when it names the current file, and cancellations or errors are reported only for the load
     * in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeAndDelete(fileName)) {
                            // The merged map holds entries not yet written to the current file, so
                            // it is marked dirty and saved on the next flush.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Takes the map now registered under the name and merges the current
                        // entries into it.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only on this plain path, since merge loads never set
                        // loadingFileName.
                        loadingFileName = "";
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME" );
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME" );
                boolean deleteAfter = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.MERGE_AND_DELETE", false);
                if (deleteAfter) {
                    // A preload that finds no file flags the name, so preload skips it later.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FILENAME" );
                boolean deleteAfter = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!deleteAfter && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads finished under another cache name.
     * SAVED sends the autoplay intent and announces the download; CANCELLED and ERROR only release
     * a counted download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                String toPath = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent onDownloaded = intent.getParcelableExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT");
                    if (onDownloaded != null) {
                        try {
                            onDownloaded.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a pending key also lowers the
                // active count.
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    decrementActive();
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                boolean pending = isPending(fromUri);
                if (pending) {
                    removePending(fromUri);
                    decrementActive();
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                boolean pending = isPending(fromUri);
                if (pending) {
                    removePending(fromUri);
                    decrementActive();
                }
            }
        }
    }

}
