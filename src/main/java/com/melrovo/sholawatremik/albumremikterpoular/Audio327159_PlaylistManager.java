/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A LOAD reads a
 * playlist file, checks its age and keeps the result as the shared static current playlist. An
 * EXPAND appends tracks from string-array resources to that current playlist and may then save it,
 * and a SAVE writes the current playlist to a file. Each request records its PlaylistStatus both
 * in a volatile field and in SharedPreferences, so the static readStatus helpers can query
 * progress from any context. CANCEL is acted on in onStartCommand on the main thread, so it can
 * reach work that is already running in onHandleIntent.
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

public class Audio327159_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist.
     * LOAD replaces it on success, EXPAND uses it as the base and replaces it with the result, and
     * SAVE writes it to a file.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelled;
    /**
     * Mirrors the value that setStatus last wrote to SharedPreferences; broadcastError and the
     * NOT_LOADED broadcast send its name.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.melrovo.sholawatremik.albumremikterpoular.Audio327159.PlaylistManager.";
    }
    /**
     * Action names use this prefix, while extras use EXTRA_PREFIX below, so the two sets of keys
     * differ; receivers must match these exact strings.
     */
    static private final String ACTION_PREFIX = getActionPrefix();
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static private final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static private final String EXTRA_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.";
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 hours in milliseconds (1000 × 60 × 60 × 24 = 86,400,000), used when a LOAD intent carries
     * no max-age extra.
     */
    static private final long DEFAULT_MAX_AGE = 1000L * 60 * 60 * 24;

    /**
     * Holds only the PREFS_STATUS entry, which outlives the service, so status can still be
     * checked after the service stops.
     */
    private static final String PREFS_NAME = "com.melrovo.sholawatremik.albumremikterpoular.Audio327159.PlaylistManager";
    static private final String PREFS_STATUS = "STATUS";

    public Audio327159_PlaylistManager() {
        super("Audio327159_PlaylistManager");
    }
    /**
     * Sets max age 0, which turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio327159_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Reads the persisted status rather than an instance field, so it works without a running
     * service and reports the last recorded status even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            // A stored string that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status  = PlaylistStatus.valueOf(
                preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns the playlist only when loading neither failed nor was cancelled and the file is
     * fresh enough. Otherwise it returns null, with status set to STALE, ERROR_LOADING or
     * NOT_FOUND, or left as LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus status;
            try {
                // Taken before load(), so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A negative age means timestamp lies in the future. Example: with a max of
                    // 86,400,000 and a file written 25 hours ago, age 90,000,000 exceeds the max
                    // and the result is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a fresh playlist reaches AudioService; it is stored as current later,
                    // in onHandleIntent, and only if no cancel is seen.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =  LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a save in progress is not marked cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Stops an expansion that is still running or pending when the service goes away.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn. The LOAD, EXPAND and SAVE branches
     * each set a starting status first, so readStatus shows work in progress before any file or
     * resource is touched.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours, whereas createLoadIntent supplies 0 to
                // disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist  = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result, so a cancel that arrives during loading discards
                    // even a playlist that loaded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as current only on this path, so an EXPAND or SAVE queued
                            // after this LOAD works on this playlist.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied to a local so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile; with no current playlist the request fails
                // as ERROR_EXPANDING with no id.
                final Playlist currentPlaylist = Audio327159_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Missing resource-id extras default to 0, which getStringArray rejects by
                    // throwing Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag extra is set and filename is not the empty string; a
                    // null filename passes this test and is then reported by savePlaylist as
                    // ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts ends the request here, before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Seeded with the current playlist's arrays before addTracks() receives
                            // the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] typeDescriptions = resources.getStringArray(typesResId);
                                playlistExpander.files = currentPlaylist.files;
                                playlistExpander.titles = currentPlaylist.titles;
                                playlistExpander.descriptions = currentPlaylist.descriptions;
                                playlistExpander.trackTypes = currentPlaylist.trackTypes;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, typeDescriptions).build();
                            }
                        }
                    }
                    // As in LOAD, cancellation takes priority over a built result. A null result
                    // without cancellation is reported as ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. The static field is replaced only
                        // after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio327159_PlaylistManager.currentPlaylist = playlist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        // Saving moves status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, so a later readStatus no longer shows EXPANDED.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, including the
                // results of LOAD or EXPAND intents queued before it.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException instead gives ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving during the save marks this loader
            // rather than an earlier one.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_SAVED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msg);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Runs on the main thread when the intent is delivered, before it is queued for
     * onHandleIntent, which lets CANCEL reach a load or expansion still running on the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still handed to super.onStartCommand after this, and
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in this process sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends the current status name, so callers must call setStatus first. Filename and playlist
     * id are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msg);
    }
}
