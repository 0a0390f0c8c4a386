/*
 * Runs playlist loading, expansion and saving as queued background work, driven by intents with
 * LOAD, EXPAND, SAVE and CANCEL actions. onHandleIntent() takes one intent at a time on the worker
 * thread. It calls loadPlaylist() or savePlaylist(), or builds an expanded playlist, and reports
 * each outcome through a local broadcast. Each step records its status through setStatus(), which
 * keeps it in a field and in shared preferences, so the static getStatus(), isLoading() and
 * isSaving() helpers can read it from other components. CANCEL is caught in onStartCommand() on
 * the main thread, and the static currentPlaylist carries the result of LOAD or EXPAND into later
 * EXPAND and SAVE intents.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melrovo.sholawatremik.albumremikterpoular.Playlist.PlaylistExpander;
import com.melrovo.sholawatremik.albumremikterpoular.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306511_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance; EXPAND and SAVE use whatever LOAD, EXPAND or
   * setCurrentPlaylist() last stored here.
   */
  private static Playlist currentPlaylist;
  /**
   * Mirrors the stored status; broadcastError() reads this field as the reason, so callers set the
   * status before reporting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent in onStartCommand() on the main thread while the worker thread may
   * still be loading; volatile so the worker sees the change.
   */
  private volatile boolean cancelled;
  private volatile PlaylistLoader playlistStorage;
  private volatile PlaylistExpander playlistExpander;

  public Audio306511_PlaylistManager() {
    super("Audio306511_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
   * loadPlaylist().
   */
  static Intent createLoadIntent(final Context context,
      final String filename) {
    final Intent intent = new Intent(
        "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.LOAD",
        null, context, Audio306511_PlaylistManager.class);
    intent.putExtra(
        "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
        filename);
    intent.putExtra(
        "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the status that setStatus() stored, so code outside the service can poll it; with no
   * stored value it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(
      final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = contextWrapper
        .getSharedPreferences(
            "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager",
            MODE_PRIVATE);

    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, so isLoading() and isSaving() both return true
   * while an expansion runs.
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Every action and broadcast action in this class begins with this prefix; the extra keys do
   * not.
   */
  public static String getActionPrefix() {
    return "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * The status field is sent as the reason, and the filename and playlist id are added only when
   * non-null, so receivers must expect either one to be missing.
   */
  private void broadcastError(final String playlistFilename,
      final String playlistId) {
    final Intent intent = new Intent();

    intent.setAction(
        "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS",
        status.name());

    if (playlistFilename != null) {
      intent.putExtra(
          "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
          playlistFilename);
    }

    if (playlistId != null) {
      intent.putExtra(
          "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns the saved playlist, or null after recording why in the status: NOT_FOUND,
   * ERROR_LOADING or STALE, or no change on cancel. On success it sets FRESH and passes the
   * playlist to AudioService before returning.
   */
  private Playlist loadPlaylist(final String filename,
      long maxAgeMillis) {
    Playlist playlist = null;
    playlistStorage = new PlaylistLoader();

    if (playlistStorage != null) {
      try {
        // Taken before load(), so the time spent loading does not count toward the age.
        final long now = System.currentTimeMillis();
        playlistStorage.load(this, filename);

        // A cancelled load returns null and leaves the status unchanged; a failed one sets
        // ERROR_LOADING. onHandleIntent() then decides what to report.
        if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
          if (playlistStorage.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        // Example: a file saved two hours ago gives an age of 7,200,000 ms, within the one-day
        // default; a timestamp in the future gives a negative age, which is also rejected when a
        // limit applies.
        final long age = now - playlistStorage.timestamp;

        // A positive maximum age rejects saved playlists that are too old.
        if ((maxAgeMillis > 0)
            && ((age < 0) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);

          return null;
        }

        playlist = playlistStorage.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED, or else sets ERROR_SAVING and sends the
   * error broadcast. The do/while(false) lets a null playlist or a null or empty filename break
   * straight to that error block.
   */
  private void savePlaylist(final Playlist playlist,
      final String filename) {
    boolean error = true;

    do {
      if ((playlist == null) || (filename == null)
          || ("".equals(filename))) {
        break;
      }

      setStatus(PlaylistStatus.SAVING);
      playlistStorage = new PlaylistLoader(playlist);

      if (playlistStorage == null) {
        return;
      }

      try {
        playlistStorage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Cleared only after save() returns, so an IOException leaves error true and reaches the
        // error report.
        error = false;

        final Intent intent = new Intent();
        intent.setAction(
            "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
            filename);
        broadcastManager.sendBroadcast(intent);
      } catch (final IOException e) {
        e.printStackTrace();
      }
    } while (false);

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field and stores the name under STATUS; commit() writes synchronously, so
   * getStatus() sees the new value once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    final SharedPreferences prefs = getSharedPreferences(
        "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager",
        MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast in this class goes through this manager, so it must exist before any intent
    // is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // When the service is torn down, a loader or expander still in progress is cancelled, but the
    // loader is left alone while the status is SAVING.
    if ((status != PlaylistStatus.SAVING) && (playlistStorage != null)
        && ((playlistStorage.isLoading()) || (playlistStorage.isSaving()))) {
      playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((playlistExpander != null)
        && (playlistExpander.isPending() || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one queued intent at a time; CANCEL intents also
   * arrive here after onStartCommand() has acted on them.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.LOAD"
        .equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(
          "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
      // Without this extra the age limit is 86,400,000 ms, which is one day.
      final long maxAgeMillis = intent.getLongExtra(
          "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);

      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation takes precedence over the result: a CANCEL that arrived mid-load reports
        // CANCELLED_LOADING even when loadPlaylist() returned a playlist.
        if (cancelled
            || ((playlistStorage != null) && (playlistStorage.isCancelled()))
            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist == null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent
              .setAction(
                  "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Here status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(
              "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS",
              status.name());
          broadcastIntent.putExtra(
              "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
              filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent
              .setAction(
                  "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The loaded playlist becomes the parent for a later EXPAND and the source for SAVE.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(
              "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
              filename);
          broadcastIntent.putExtra(
              "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID",
              playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.EXPAND"
        .equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // With no playlist left by an earlier LOAD or EXPAND, expansion reports ERROR_EXPANDING at
      // once.
      final Playlist parentPlaylist = currentPlaylist;

      if (parentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        // Kept before expansion so the cancel and error reports name the parent, even though
        // currentPlaylist is replaced on success.
        final String parentPlaylistId = parentPlaylist.id;
        Playlist playlist = null;

        final int filesResId = intent.getIntExtra(
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID",
            0);
        final int titlesResId = intent.getIntExtra(
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID",
            0);
        final int descriptionsResId = intent.getIntExtra(
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);
        final int trackTypesResId = intent.getIntExtra(
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            0);
        final String filename = intent.getStringExtra(
            "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
        // Saving after expansion needs both a non-empty filename and the SAVE_AFTER_EXPANDING
        // flag.
        final boolean saveAfterExpanding = (!"".equals(filename))
            && (intent.getBooleanExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false));

        // The do/while(false) lets each failed step break out with playlist still null, which
        // leads to ERROR_EXPANDING below.
        do {
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, parentPlaylist.id);
            return;
          }

          if (parentPlaylist == null) {
            break;
          }

          final Resources res = getResources();

          if (res == null) {
            break;
          }

          // Kept in a field so onStartCommand() and onDestroy() can cancel it while addTracks()
          // runs.
          playlistExpander = new PlaylistExpander(
              parentPlaylist.id, parentPlaylist.folder);

          if (playlistExpander == null) {
            break;
          }

          final String[] files = res.getStringArray(filesResId);
          final String[] titles = res.getStringArray(titlesResId);
          final String[] descriptions = res
              .getStringArray(descriptionsResId);
          final String[] trackTypes = res
              .getStringArray(trackTypesResId);
          // The expanded playlist takes its id, folder and metadata from the parent.
          playlistExpander.author = parentPlaylist.author;
          playlistExpander.category = parentPlaylist.category;
          playlistExpander.album = parentPlaylist.album;
          playlistExpander.year = parentPlaylist.year;

          playlist = playlistExpander.addTracks(files, titles,
              descriptions, trackTypes).build();
        } while (false);

        // The cancel check comes first, so a playlist built despite a cancel is discarded.
        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, parentPlaylistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the expanded playlist, which currentPlaylist also becomes.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent
                .setAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcastIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // The save runs after the EXPANDED broadcast; a failed save then changes the status to
          // ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, parentPlaylistId);
        }
      }
    } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.SAVE"
        .equals(action)) {
      // SAVE writes whatever currentPlaylist holds; savePlaylist() reports an error when it is
      // null.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist,
          intent.getStringExtra(
              "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME"));
    } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.CANCEL"
        .equals(action)) {
      // Playlist cancelling is handled in onStartCommand().
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expansion
   * still running on the worker; stopSelf() then ends the service, and onDestroy() cancels
   * anything left.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.CANCEL"
          .equals(action)) {
        cancelled = true;

        if (playlistStorage != null) {
          playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    // The CANCEL intent is still passed to the queue here, where onHandleIntent() does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
