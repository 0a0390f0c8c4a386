/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and parks the result in the static
 * sharedPlaylist. An expand rebuilds that shared playlist with tracks from four string-array
 * resources and can then save it, while a save writes the shared playlist back out. Cancel
 * requests are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks. Each status change goes both to a field and to shared preferences, so other
 * components can poll it through readStatus and the is* helpers.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio306513_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names; getPackagePrefix hands it to receivers that build
     * intent filters.
     */
    private static final String PACKAGE_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.";
    private static final String PREFS_NAME = "com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    /**
     * Sent after a successful load with the filename and the playlist id; the playlist itself is
     * read through getSharedPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished uncancelled but produced no playlist, for example a stale, missing
     * or unreadable file; EXTRA_STATUS says which.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries the status at the time of the failure or cancellation, plus the filename or the
     * pre-expansion playlist id when known.
     */
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum file age in milliseconds; 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays read during an expand; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured together with a filename extra that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The volatile fields are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, which is how a cancel reaches a running job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirror of the value persisted under the STATUS preference key; broadcasts report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; load and expand check it before reporting a result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist survives between separate intents (load, then expand or save) and
     * other classes can reach it; broadcasts carry only its id.
     */
    private static Playlist sharedPlaylist;

    /**
     * Creates an intent that starts this service to load the given playlist
     * file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age is forced to 0 here, so loads started this way skip the staleness check and
        // never use the 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio306513_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio306513_PlaylistManager() {
        super("Audio306513_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; for example, with no
                // age extra, a file stamped 25 hours ago ends in STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000L * 60L * 60L * 24L); // 24 hours
                // A missing or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status,
                    // or leaves LOADING when the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // if cancelled, report the cancellation instead of the result
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader
                            .isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared field is set before sending, so a receiver that calls
                                // getSharedPlaylist sees the new playlist.
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left, so receivers can tell
                            // STALE from NOT_FOUND from ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Any of the three cancel signals wins, even if a playlist was loaded, and
                        // sharedPlaylist is then left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that an earlier load, or setSharedPlaylist, placed in
                // the shared field.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The original id is kept because playlist is reassigned below. Error broadcasts
                // use it.
                final String initialPlaylistId = playlist.id;
                // All four ids must name string arrays, because a missing extra yields 0, for
                // which Resources.getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so save can be true;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before the expansion began stops here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // application resources
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the id and folder here. The other metadata is copied
                        // from the source playlist below.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            // The four arrays are passed in matching order, and build returns the
                            // new playlist that replaces the local reference.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // if cancelled, report the cancellation instead of the result
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then sharedPlaylist is replaced and the
                        // broadcast goes out with the new id.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Errors are reported with the id from before the expansion, because the
                        // local playlist is null on this path.
                        broadcastError(null, initialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently shared; if nothing is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand - IntentService queues new commands
                // behind the one being processed
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onHandleIntent and the helpers all send
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone when the service is destroyed; otherwise a loader that
        // is still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isSaving() || playlistLoader.isLoading())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is still pending or running is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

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
                // The cancel intent is still passed to super and queued, and onHandleIntent then
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Each load replaces the field with a new loader, so cancel and onDestroy act on the
        // current job.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing the status; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Age is measured from when this request began; with maxAge 3,600,000 and a
                // timestamp two hours earlier, age is 7,200,000, which exceeds maxAge, so the
                // result is STALE and null.
                long age = now - playlistLoader.timestamp;
                // A timestamp in the future gives a negative age, which also counts as stale.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    Playlist playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error report at the
        // end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and replaces the field; because the status is
            // SAVING, onDestroy will not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper con) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; setStatus only ever stores values from name().
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    private void broadcastError(String filename, String initialPlaylistId) {
        // Reports the status field as it stands, so callers set the failure status before calling.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (initialPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, initialPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist. May be null.
     *
     * @return A playlist or null.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Set the current playlist. May be null.
     *
     * @param playlist A playlist or null.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static boolean isLoading(ContextWrapper con) {
        final PlaylistStatus status = readStatus(con);
        // Expanding counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper con) {
        final PlaylistStatus status = readStatus(con);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper con) {
        final PlaylistStatus status = readStatus(con);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
