/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The resulting playlist is kept in a static field that other classes
 * read through getCurrentPlaylist, and each outcome is sent as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * readStatus and the is... helpers can poll progress from outside. CANCEL is handled on the main
 * thread in onStartCommand. EXPAND and SAVE work on whatever playlist is current, so a LOAD or
 * setCurrentPlaylist call must come first.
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

public class Audio368724_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; all results go out as broadcasts local to the app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL on the main thread and read by the worker. Nothing clears it, so it stays
     * set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and save, so onDestroy and CANCEL reach the loader that is currently
     * active.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Keeps the last expander after EXPAND finishes, so a later LOAD in the same instance still
     * checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to super names the worker thread. UNKNOWN is held only in memory until the
     * first setStatus writes the preferences.
     */
    public Audio368724_PlaylistManager() {
        super("Audio368724_PlaylistManager");
        this.cancelled = false;
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Shared by the action and broadcast strings below. The extra keys use a prefix without the
     * Audio368724 segment, so they do not start with it.
     */
    public static String getActionPrefix() {
        return "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads. An
     * intent that lacks this extra gets the one-day default of 86400000 ms in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.LOAD", null, context, Audio368724_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * commit writes synchronously, so the stored status is already updated when the broadcast that
     * follows is sent, and readStatus in the receiver sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit;
        if (sharedPreferences != null && (edit = sharedPreferences.edit()) != null) {
            edit.putString("STATUS", status.name());
            edit.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored strings come only from setStatus
     * using name(), so valueOf gets a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * True while the worker is reading a file or building an expanded playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is under way. EXPAND can end in a save, so both states
     * count.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Read on the main thread and written by onHandleIntent on the worker thread after a
     * successful load or expansion.
     */
    static Playlist getCurrentPlaylist() {
        return Audio368724_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets callers install a playlist directly, which EXPAND and SAVE then use.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio368724_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, or an exception
     * occurs. On the cancelled path the status is left at LOADING.
     */
    private Playlist loadPlaylist(final String currentPlaylistFilename, final long maxAgeMilliSec) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before the load, so the file's age is measured from when the
                // request started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, currentPlaylistFilename);
                // A cancelled loader returns without writing any status. A loader that has failed
                // records ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long timestamp = this.loader.timestamp;
                // n is the file's age in milliseconds. For example, with a current time of
                // 10,000,000 and a timestamp of 9,000,000, n is 1,000,000, which passes the
                // one-day maximum of 86,400,000.
                final long n = currentTimeMillis - timestamp;
                // A positive max age rejects files that are older than it or dated in the future
                if (maxAgeMilliSec <= 0L || (n >= 0L && n <= maxAgeMilliSec)) {
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent makes it the
                    // current playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    this.setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws,
     * control falls through to ERROR_SAVING and an error broadcast. On success the method returns
     * before those lines.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader with one that holds the playlist to be written, so CANCEL and
            // onDestroy can reach it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Takes the status name from the field, so every caller sets the failing status first. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before it delivers any intent, so the broadcaster exists
        // before onHandleIntent uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Called on the worker thread; queued intents run one after another, never at the same
        // time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request briefly
                // shows LOADING and then ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends the request with an error broadcast, and no file
                // is read.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // The load result is discarded if the service was cancelled, the loader was
                // cancelled, or the expander left from an earlier EXPAND was cancelled; in each
                // case the outcome becomes CANCELLED_LOADING.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            Audio368724_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so this expansion works on one playlist even if the static field
                // changes meanwhile.
                final Playlist currentPlaylist = Audio368724_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // The four ids default to 0 and go to getStringArray without any check, so the
                    // caller must supply each as an existing string-array resource.
                    final int filesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still gives true here, and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Leaving the block with break expand keeps the built playlist. Falling out of
                    // it by any other path reaches the null assignment below.
                    expand: {
                        // A cancel that arrived before the expansion began ends the request at
                        // once with CANCELLED_EXPANDING.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, currentPlaylist.id);
                            return;
                        }
                        else {
                            if (currentPlaylist != null) {
                                final Resources resources = this.getResources();
                                if (resources != null) {
                                    // The builder takes only the id and folder. The other metadata
                                    // is copied below so the expanded playlist keeps it.
                                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                                    if (this.expander != null) {
                                        // All four arrays are read from resources and handed
                                        // together to addTracks.
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        final Playlist.PlaylistExpander expander = this.expander;
                                        expander.author = currentPlaylist.author;
                                        expander.description = currentPlaylist.description;
                                        expander.imageUrl = currentPlaylist.imageUrl;
                                        expander.category = currentPlaylist.category;
                                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                        break expand;
                                    }
                                }
                            }
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation is checked first, so an expander cancelled while it was
                    // building gives CANCELLED_EXPANDING even when build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the static playlist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            Audio368724_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast and overwrites EXPANDED with
                        // SAVING, and then with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        // Reached when getResources returned null, so nothing was built.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist it records
                // ERROR_SAVING and broadcasts it with the given filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio368724_PlaylistManager.currentPlaylist, intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME"));
            }
            else {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect at once instead
     * of waiting behind the work already queued.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander still running. The
            // CANCEL intent is still passed to super below and queued, and onHandleIntent has no
            // branch for it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
