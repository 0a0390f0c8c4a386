/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records
 * its progress through setStatus, which keeps it in a field and also in private shared
 * preferences, so the static helpers can read it with no service instance. The last loaded or
 * expanded playlist sits in a static field that expand and save use as their input, so a load or
 * setLoadedPlaylist call has to come first. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading and expanding.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio306497_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist write it, and the expand and save actions
     * read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written by the worker thread and read on the main thread in onDestroy, and also read by
     * broadcastError; volatile so each thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, reach the loader or
     * expander the worker is using right now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears it, so once a cancel arrives it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio306497_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio306497_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Private preferences file that holds only the status, under the PREF_STATUS key.
     */
    private static final String PREFS_NAME = "com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix rather than ACTION_PREFIX, so senders must use these constants
     * and not build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted;
     * without this extra the handler uses one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio306497_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio306497_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * The status comes from preferences, so it is the last value written by any instance and can
     * stay LOADING or EXPANDING after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_NAME, Audio306497_PlaylistManager.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress can finish;
        // otherwise a loading or saving loader is stopped by writing its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isSaving()) || (loader.isLoading())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach work that
            // is already running on the worker thread; stopSelf then ends the service without
            // waiting for queued intents.
            if (ACTION_CANCEL.equals(action)) {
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

        // The cancel intent is queued as well, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; it applies only when the extra
                // is absent.
                long maxAgeMillis = (long) (24 * 60 * 60 * 1000);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A result counts only if no cancel is seen on the flag, the loader or the
                // expander; the expander may be left over from an earlier expand in the same
                // instance.
                if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
                        ((expander == null) || (!expander.isCancelled()))) {
                    if (playlist != null) {
                        // broadcast that loading has finished.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // broadcast load failure
                        Intent actionIntent = new Intent();
                        actionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The field holds the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader was cancelled.
                        actionIntent.putExtra(EXTRA_STATUS, status.name());
                        actionIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(actionIntent);
                    }
                } else {
                    // this must be a cancellation
                    PlaylistStatus status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works from the static playlist, so it fails with ERROR_EXPANDING
                // unless a load or setLoadedPlaylist came first.
                Playlist basePlaylist = loadedPlaylist;
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                } else {
                    // we cannot expand if we don't have a loaded playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four arrays are looked up by these ids, so each extra must name a
                // string-array resource; a missing extra gives 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a filename that is not empty and the flag set; a null filename
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING after the
                // expand has been reported.
                boolean saveAfterExpanding = !"".equals(filename);
                saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // This check catches a cancel that arrived before building; the one after building
                // catches a cancel that arrived during addTracks or build.
                if (cancelled) {
                    // this must be a cancellation
                    PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in the field so onStartCommand or onDestroy can
                        // cancel it; the base playlist's id, folder, author, description, link and
                        // image URL are carried over.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                        if (expander != null) {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.link = basePlaylist.link;
                            expander.imageUrl = basePlaylist.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel wins even when a playlist was built, so nothing is reported as expanded
                // or saved.
                if ((expander != null) && expander.isCancelled()) {
                    // this must be a cancellation
                    PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, basePlaylistId);
                } else if (expandedPlaylist != null) {
                    // Order matters here: the status becomes EXPANDED first, then the broadcast
                    // replaces the static playlist with the expanded one, and only then does the
                    // save run.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the base one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // broadcast that expansion has finished.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // save Playlist to filename.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses the static playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns null on cancellation, loader error, stale data, missing file or I/O error. The
     * status field tells these apart, except that cancellation leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // This local variable hides the field; only setStatus changes the field.
        PlaylistStatus status;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the load.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel the status is not changed here, so onHandleIntent finds it still LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // For example, a timestamp of 900,000 at a time of 1,000,000 gives an age of 100,000
            // ms, which is fresh under a one-day limit; a timestamp later than the current time
            // gives a negative age, which counts as stale.
            long playlistAgeMillis = currentTimeMillis - loader.timestamp;
            if ((maxAgeMillis > 0) &&
                    ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
                PlaylistStatus savedStatus = PlaylistStatus.STALE;
                setStatus(savedStatus);
                return playlist;
            }
            // AudioService is told only about fresh loads; the loaded broadcast is sent later by
            // onHandleIntent.
            playlist = loader.getPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }
        return playlist;
    }


    /**
     * Replaces the loader field with a saving loader, so a later cancel or onDestroy acts on it;
     * success gives SAVED and a saved broadcast, and an IOException gives ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Called from the expand path while the status is EXPANDED, so SAVING is written again
        // here; this keeps onDestroy from cancelling the loader during the save.
        setStatus(PlaylistStatus.SAVING);
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            status = PlaylistStatus.SAVED;
            setStatus(status);
            // broadcast that saving has finished.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit writes the preferences synchronously, so readStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Store the status in the shared preferences.
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The static playlist is set before sending, so receivers that call getLoadedPlaylist get this
     * playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent actionIntent = new Intent();
        actionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        actionIntent.putExtra(EXTRA_FILENAME, filename);
        actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(actionIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent actionIntent = new Intent();
        actionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(actionIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent actionIntent = new Intent();
        actionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(actionIntent);
    }

    /**
     * The broadcast carries the current status field, so every caller calls setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent actionIntent = new Intent();
        actionIntent.setAction(BROADCAST_ERROR);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            actionIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(actionIntent);
    }
}
