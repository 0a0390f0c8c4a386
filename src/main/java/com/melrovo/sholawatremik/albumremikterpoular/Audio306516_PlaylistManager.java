/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a volatile field and also persisted to private
 * SharedPreferences, so other components can query it through readStatus and the is* helpers
 * without binding. A loaded or expanded playlist goes into a process-wide static field and to
 * AudioService. Results go out as local broadcasts carrying the filename, playlist id and status
 * name. Cancel intents are caught in onStartCommand on the main thread: they flag the running
 * loader or expander, and onHandleIntent checks those flags once the work returns.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306516_PlaylistManager extends IntentService {
  /* package */ static final String ACTION_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.";

  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String ACTION_PLAYLIST_LOAD_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Extra keys use their own prefix rather than ACTION_PREFIX, so renaming ACTION_PREFIX does not
   * change them.
   */
  private static final String EXTRA_FILENAME = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_STATUS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * buildLoadIntent always sends 0, and loadPlaylist treats an expiration of 0 or less as no age
   * limit, so loads started through it never come back STALE.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 0;

  /**
   * The status is stored under PREF_STATUS as the enum constant's name().
   */
  private static final String PREFERENCES_NAME = "com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private android.support.v4.content.LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives this service instance, which stops itself once its queue is empty;
   * getCurrentPlaylist and setCurrentPlaylist share it process-wide.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread; it is never
   * cleared, so a cancel affects every later intent this instance handles.
   */
  private volatile boolean cancelled = false;

  /**
   * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
   * it for their status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio306516_PlaylistManager() {
    super("Audio306516_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * This helper and the two after it read the persisted value rather than the field, so they work
   * while the service is not running; the last written status stays until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Gives UNKNOWN when there are no prefs or no stored key; valueOf would throw on a string that
    // is not a constant name, and setStatus only ever writes status.name().
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Builds an explicit intent for this service with max age 0, which turns off the staleness
   * check.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio306516_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running load is marked CANCELLED, but not while status is SAVING, so an in-progress save
    // is not flagged on destroy.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day fallback (86400000 ms = 24 h) applies only when the intent has no max-age
        // extra.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Any of the three cancel signals wins over a loaded result, including an expander left
          // from an earlier expand in this instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent bIntent = new Intent();
              bIntent.setAction(ACTION_PLAYLIST_LOADED);
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so a receiver calling getCurrentPlaylist already sees
              // the new playlist.
              currentPlaylist = playlist;
              bIntent.putExtra(EXTRA_FILENAME, filename);
              bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(bIntent);
            }
          }
          else {
            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels as an
            // extra so receivers can tell why.
            Intent bIntent = new Intent();
            bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
            bIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(bIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        // EXPANDING is recorded before it is known whether a current playlist exists.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist plItem = currentPlaylist;
        if (plItem != null) {
          String currentPlaylistId = plItem.id;
          // The resource ids default to 0 when missing; getStringArray throws
          // Resources.NotFoundException on an invalid id, so callers must supply all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test, but savePlaylist then rejects it with
          // ERROR_SAVING.
          boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          // The cancel flag is checked only once here, before the build; a cancel during the build
          // is caught through expander.isCancelled below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, plItem.id);
            return;
          }
          else if (plItem != null) {
            Resources resources = getResources();
            if (resources != null){
              // Stored in the field, so onStartCommand and onDestroy can cancel it while build()
              // runs.
              expander = new Playlist.PlaylistExpander(plItem.id, plItem.folder);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Copies the current playlist's owner key, data file, cache path and root
                // directory onto the expander before the tracks are added and the playlist is
                // built.
                expander.ownerKey = plItem.ownerKey;
                expander.dataFile = plItem.dataFile;
                expander.cachePath = plItem.cachePath;
                expander.rootDir = plItem.rootDir;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked first, so a cancel during build() wins over a non-null result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, currentPlaylistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist; the static field is replaced with it just
            // after.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent bIntent = new Intent();
              bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(bIntent);
            }

            // The save runs synchronously on this worker thread after the broadcast, so status
            // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
            if (savePlaylist == true) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, currentPlaylistId);
          }
        }
        else {
          // With no current playlist, the error broadcast carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds right now; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while the worker is still busy with an earlier intent; the cancel intent is still passed to
    // super and later reaches onHandleIntent, which ignores it.
    String action = intent != null? intent.getAction() : null;
    if (action != null && ACTION_CANCEL.equals(action)) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null on cancel, failure, staleness, a missing file or an I/O error, with status saying
   * which; on a plain cancel it leaves status at LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String filename, long expiration) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // The time is taken before load(), so load duration does not add to the computed age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // Returns null; a failure that threw nothing is recorded as ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        final long last_modified = loader.timestamp;
        final long lastModifiedAge = now - last_modified;
        // Example: with an expiration of 86400000 and a timestamp 90000000 ms old, the age exceeds
        // the limit, so the result is STALE; a timestamp in the future gives a negative age and is
        // also STALE.
        if (expiration > 0 && (lastModifiedAge < 0 || lastModifiedAge > expiration)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before this method returns, so before currentPlaylist is set and
        // the LOADED broadcast goes out.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Both are volatile because the worker thread writes them and onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Rejects a null playlist or a null or empty filename up front; otherwise it replaces the loader
   * field with a saving loader built around the playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        // SAVED is set only after save() returns without throwing; an IOException sends
        // ERROR_SAVING plus an error broadcast instead.
        setStatus(PlaylistStatus.SAVED);

        Intent bIntent = new Intent();
        bIntent.setAction(ACTION_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bIntent);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit() writes synchronously, so a readStatus call from another component sees the new value
   * once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_STATUS, status.name());
        ed.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent bIntent = new Intent();
    bIntent.setAction(ACTION_PLAYLIST_LOAD_ERROR);
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra comes from the field, so every caller sets the status before broadcasting;
    // filename and id are added only when they are non-null.
    bIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
    if (filename != null) {
      bIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(bIntent);
  }

}
