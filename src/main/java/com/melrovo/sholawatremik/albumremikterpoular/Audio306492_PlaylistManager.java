/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it, one request at a time.
 * Each step records a PlaylistStatus in a volatile field and in a private SharedPreferences file,
 * so the static helpers can read progress from any context. The current playlist lives in a static
 * field, so save and expand act on whatever the last successful load or expand stored there.
 * Results go out as local broadcasts. A CANCEL intent is caught in onStartCommand before queueing
 * and flags the loader and expander, so running work can notice it.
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

public class Audio306492_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * only ever set to true, so it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and outlives onDestroy for as long as the process
     * lives; load and expand replace it, and save reads it.
     */
    private static Playlist loadedPlaylist;

    /**
     * One field serves both loading and saving; onStartCommand and onDestroy reach into it to mark
     * it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Custom intent actions
    private static final String ACTION_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Custom broadcasts
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent extra names
    private static final String EXTRA_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.";
    /**
     * Extra names use a different prefix from the actions, so senders must use these constants
     * rather than build names from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, onHandleIntent falls back to 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // SharedPreferences file name
    private static final String PREFS_NAME = "com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager";

    // SharedPreferences keys
    private static final String PREF_STATUS = "STATUS";


    public Audio306492_PlaylistManager() {
        super("Audio306492_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio306492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the specified playlist file.
     *
     * @param filename       name of the playlist file
     * @param maxAgeMillis   number of milliseconds since the playlist was last modified during which the file
     *                       is considered to be fresh; a file that was modified longer ago is considered stale;
     *                       use 0 to consider the file always fresh
     * @return               the loaded playlist, or null if the playlist does not load successfully or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Current time, used to calculate the playlist's age
                long currentDatetime = System.currentTimeMillis();

                this.loader.load(this, filename);
                // A cancelled load sets no status here, so it stays LOADING; the caller checks
                // for cancellation after this returns.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // We were able to load the playlist: check file age, which is calculated by subtracting the
                    // file modified datetime from the current datetime.
                    long playlistAge = currentDatetime - this.loader.timestamp;

                    // Example: with maxAgeMillis 86400000 and a file written 2 hours ago, the age
                    // is 7200000, so FRESH. A timestamp later than now gives a negative age, so
                    // STALE even though the file loaded.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        // No max age was given or playlistAge is between 0 and the max: load the playlist
                        newPlaylist = this.loader.getPlaylist(this);
                        // FRESH is written before AudioService is told about the playlist; the
                        // LOADED broadcast only goes out later, from onHandleIntent.
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        // Received a negative age or the file is too old: set status and don't load the playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay first or it
                // would never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored name that no longer matches a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(Audio306492_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(Audio306492_PlaylistManager.PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(Audio306492_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null or empty filename, or no loaded playlist, ends in ERROR_SAVING plus an error
     * broadcast. Otherwise the playlist is wrapped in a new loader that writes the file, and SAVED
     * is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Can't save to a null filename or playlist does not exist: set status and exit
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the status is on disk before any broadcast that follows;
     * getStatus in another component then sees the same value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;

        SharedPreferences settings = getSharedPreferences(Audio306492_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Audio306492_PlaylistManager.PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must cope with either
     * extra being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING counts as loading as well, so callers treat an expansion as a load still in
     * progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean processing = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            processing = true;
        }
        return processing;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; otherwise an active load or save
        // is marked CANCELLED. A pending or running expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap. Each branch first
     * writes its in-progress status and then ends in exactly one broadcast, except a successful
     * expand, which may also trigger a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            // Checked after LOADING is written, so a bad request still leaves ERROR_LOADING
            // persisted.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is tested after the load returns, whatever its result, so a playlist
            // read before the cancel arrived is dropped and reported as CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist != null) {
                // Store the loaded playlist in the static field and announce it
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before sending, so receivers calling
                    // getLoadedPlaylist see the new playlist.
                    setLoadedPlaylist(newPlaylist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            int filesResourceId = 0, titlesResourceId = 0, descriptionsResourceId = 0, trackTypesResourceId = 0;
            Playlist existingPlaylist = getLoadedPlaylist();
            if (existingPlaylist != null) {
                String playlistId = existingPlaylist.id;
                filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving; a null one with the flag set still
                // tries, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the existing id and folder, so the expanded playlist
                        // keeps the same id.
                        this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.folder);
                        if (this.expander != null) {
                            // Each of the four resource-id extras must name a string array; a
                            // missing one stays 0, which is not a valid resource id, so
                            // getStringArray throws Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copies the metadata from the current playlist so the rebuilt one
                            // keeps its description, image, author and version.
                            this.expander.description = existingPlaylist.description;
                            this.expander.imageUrl = existingPlaylist.imageUrl;
                            this.expander.author = existingPlaylist.author;
                            this.expander.version = existingPlaylist.version;

                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during expansion wins over the
                // built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the expanded playlist to the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the static playlist before broadcasting; the optional save
                        // below then writes this expanded playlist.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Expansion needs a prior successful load, because there is no playlist to extend
                // without one.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, or ERROR_SAVING if the filename or loaded
            // playlist is missing.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getLoadedPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Intent handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    // Sets the loader state directly instead of through a method, so the worker
                    // sees isCancelled() once load returns.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stops the service; onDestroy then also cancels the loader and expander. The
                // CANCEL intent is still passed to super and handled as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
