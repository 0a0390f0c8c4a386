/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from the current one plus
 * resource arrays and may then call savePlaylist, and SAVE writes the current playlist. Each step
 * records a PlaylistStatus with setStatus, in a volatile field and in shared preferences, so the
 * static getStatus and is* helpers can read it from elsewhere. The loaded or expanded playlist is
 * kept in a static field shared by all instances. CANCEL is caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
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

public class Audio306496_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers; inside this class it is set only after a
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Last value given to setStatus; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the load or save in progress, replaced by each loadPlaylist or savePlaylist call;
     * the main thread marks it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander of the latest EXPAND; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset in this instance, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio306496_PlaylistManager() {
        super("Audio306496_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.LOAD",
                null, context, Audio306496_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string must name a
     * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast strings used here, but not the extra keys,
     * which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from onHandleIntent, savePlaylist and broadcastError goes through this
        // instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while the status is SAVING, so a save under way when the
        // service is destroyed is not cut off; a load in progress is marked cancelled.
        if (PlaylistStatus.SAVING != status && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist.PlaylistExpander playlistBuilder;
            final String action = intent.getAction();
            String filename;
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default is 86400000 ms, one day; newLoadIntent
                // always puts 0.
                long maxAgeMillis = intent.getLongExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and nothing is
                // read.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: if the CANCEL flag is set or the loader
                    // or expander reports cancelled, the outcome is CANCELLED_LOADING even when a
                    // playlist came back; a cancelled expander left from an earlier EXPAND also
                    // counts.
                    if (!cancelled && ((playlistLoader == null || !playlistLoader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist becomes current before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see it.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                            }
                            return;
                        }
                        // A null playlist without cancellation sends NOT_LOADED, and the status
                        // extra carries the reason that loadPlaylist set, such as NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        Intent broadcastIntent2 = new Intent();
                        broadcastIntent2.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent2.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent2.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent2.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent2);
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist oldPlaylist;
                boolean saveAfterBuilding;
                setStatus(PlaylistStatus.EXPANDING);
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldId = oldPlaylist.id;
                    // Each array id is 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING true and a filename other than empty; a
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    saveAfterBuilding = !"".equals(filename) && intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    // A CANCEL received before building stops the expansion here, with the old id
                    // in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id, folder and metadata, with the
                            // resource tracks added.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                // The four arrays go to addTracks in this order: files, titles,
                                // descriptions, types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                playlistBuilder = expander;
                                playlistBuilder.description = oldPlaylist.description;
                                playlistBuilder.imageUrl = oldPlaylist.imageUrl;
                                playlistBuilder.author = oldPlaylist.author;
                                playlistBuilder.version = oldPlaylist.version;
                                newPlaylist = playlistBuilder.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Checked after build, so if the main thread cancelled the expander during the
                    // build, the new playlist is dropped and CANCELLED_EXPANDING is reported.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the new playlist, before it becomes current.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent3 = new Intent();
                                broadcastIntent3.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent3.addCategory("android.intent.category.DEFAULT");
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent3.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent3);
                            }
                            if (saveAfterBuilding) {
                                savePlaylist(newPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        // Reached when build gave null or resources were unavailable, without
                        // cancellation.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                    return;
                }
                // With no current playlist there is nothing to expand, and the error broadcast
                // carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME"));
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts
        // while onHandleIntent is still busy with an earlier intent; the CANCEL intent is still
        // passed on and does nothing when it is handled.
        if (intent != null && "com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load starts, so onStartCommand and onDestroy can cancel it
        // during the load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long mLastModified;
                Playlist playlist;
                long modDiff;
                // Taken before the load, so the file's age is measured from when the load began.
                long currmillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    mLastModified = playlistLoader.timestamp;
                    // Example: with the one-day default, a file stamped 25 hours earlier gives
                    // modDiff 90000000, above 86400000, and is STALE; a timestamp one hour ahead
                    // gives a negative modDiff and is STALE as well.
                    modDiff = currmillis - mLastModified;
                    // a positive max age rejects files older than it, or dated in the future
                    if (maxAgeMillis > 0 && (modDiff < 0 || modDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Also reached after either exception, with the status already set.
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so that a CANCEL can reach this save, while onDestroy leaves
        // it alone because the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every caller runs on the worker thread, so the blocking commit does not hold up the main
     * thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra gives the reason; filename and id are added only when not null, so
     * receivers must handle either one missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
