/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported to in-process receivers through LocalBroadcastManager. Each step's
 * status is also written to shared preferences, where other components read it via readStatus and
 * the is* helpers. The last loaded or expanded playlist sits in a static field; expand and save
 * act on it, so a load or setLoadedPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the current loader and expander, and the worker
 * checks those flags after each long step.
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

public class Audio372481_PlaylistManager extends IntentService {

    /**
     * Prefix for the action strings only; the EXTRA_ keys use a different prefix, and the
     * preferences file name equals this prefix without its trailing dot.
     */
    static final String PACKAGE_PREFIX =
            "com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.";
    /**
     * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL does its
     * work in onStartCommand.
     */
    public static final String ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";
    /**
     * Result actions sent only through LocalBroadcastManager; ERROR covers failed or cancelled
     * loading, expanding and saving, with EXTRA_STATUS naming which.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";
    /**
     * Holds a PlaylistStatus name string, read from the status field at the moment the broadcast
     * is built.
     */
    public static final String EXTRA_STATUS =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, onHandleIntent uses one day; any value of 0 or less skips the age
     * check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private static final long MILLISECS_IN_ONE_DAY = 1000L * 60 * 60 * 24;

    /**
     * Shared by every instance and by callers of the static accessors; it is replaced after a
     * successful load or expand.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * Mirrors the value persisted by setStatus; volatile because onDestroy runs on the main thread
     * while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by onStartCommand on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save, and kept in a field so onStartCommand and onDestroy can mark
     * the running one cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every send has
     * a manager.
     */
    private LocalBroadcastManager broadcastManager;


    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Builds a load request; the explicit 0 overrides the one-day default that onHandleIntent
     * applies when the extra is missing.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio372481_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status =
                Audio372481_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status =
                Audio372481_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status =
                Audio372481_PlaylistManager.readStatus(context);
        // EXPANDING counts as saving too, because an expand request may save the expanded playlist
        // before finishing.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been written yet; the stored string comes only from
     * setStatus via name(), so valueOf gets a valid constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(
                        "com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));

            }
        }
        return status;
    }

    public Audio372481_PlaylistManager() {
        super("Audio372481_PlaylistManager");
    }

    /**
     * Uses commit rather than apply, so the write finishes on the worker before the next step and
     * readStatus elsewhere sees the latest stage.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, since the error intent carries whatever status holds at this
     * point.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(final Intent intent) {
        // Nothing to do without an intent.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A plain load intent without the extra gets the one-day staleness limit.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_ONE_DAY);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // The loader and expander fields can still hold objects from earlier requests in
                // this instance, so a cancelled earlier expand also ends this load as
                // CANCELLED_LOADING.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A non-null result means loadPlaylist found the file and, when an age limit
                // applies, its timestamp within that limit.
                if (playlist != null) {
                    final Intent uiIntent = new Intent();
                    uiIntent.setAction(ACTION_PLAYLIST_LOADED);
                    uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(playlist);
                    uiIntent.putExtra(EXTRA_FILENAME, filename);
                    uiIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(uiIntent);
                } else {
                    // No error status is set here: loading may have returned nothing because
                    // the playlist in the file was stale.
                    final Intent uiIntent = new Intent();
                    uiIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status holds what loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    uiIntent.putExtra(EXTRA_STATUS, status.name());
                    uiIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(uiIntent);
                }
            } else {
                // A null or empty filename fails at once without touching the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = Audio372481_PlaylistManager.getLoadedPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four resource ids must be supplied; the default 0 is not a valid resource id for
            // getStringArray.
            final int filesResId = intent.getIntExtra(
                    Audio372481_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    Audio372481_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    Audio372481_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    Audio372481_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(Audio372481_PlaylistManager.EXTRA_FILENAME);
            // Only an empty filename disables saving here; a null filename with the flag set
            // reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename)
                            && intent.getBooleanExtra(
                            Audio372481_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The expander starts from the loaded playlist's id and folder and copies its
                    // current index, repeat, shuffle and position, so these survive into the built
                    // playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.currentIndex = playlist.currentIndex;
                        expander.repeatMode = playlist.repeatMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.position = playlist.position;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived from onStartCommand while tracks were being added or
            // built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the new playlist before the static field is replaced and
                // before receivers hear of it.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent uiIntent = new Intent();
                    uiIntent.setAction(Audio372481_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(expandedPlaylist);
                    uiIntent.putExtra(Audio372481_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(uiIntent);
                }

                // The save runs on this same worker thread, so status moves from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the shared static playlist; if none has been loaded, savePlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = Audio372481_PlaylistManager.getLoadedPlaylist();
            final String filename =
                    intent.getStringExtra(Audio372481_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
            return;
        }
    }

    /**
     * Returns null for a cancelled, failed, missing, stale or unreadable file; each case except
     * cancellation sets its own status, and after cancellation the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with the one-day limit of 86,400,000 and a timestamp 90,000,000 ms
                // before now, the age exceeds the limit and the result is STALE; a timestamp in
                // the future gives a negative age, which is also STALE.
                final long ageMilliSecs = nowMilliSecs - loader.timestamp;

                if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // Also reached whenever maxAgeMilliSecs is 0 or less, whatever the timestamp.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A new loader wrapping the playlist replaces the field while status is SAVING, so onDestroy
     * leaves it running. Success broadcasts SAVED and returns early. A null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent uiIntent = new Intent();
                uiIntent.setAction(Audio372481_PlaylistManager.ACTION_PLAYLIST_SAVED);
                uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                uiIntent.putExtra(Audio372481_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(uiIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel acts while the worker is busy
     * with an earlier request. stopSelf asks the service to stop, and super still queues the
     * cancel intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
        return super.onStartCommand(intent, flags, startId);
    }
}
