/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is kept in a volatile status field and also written to
 * private SharedPreferences, so readStatus, isLoading, isSaving and isExpanding can query it from
 * other components. A loaded or expanded playlist goes into the static currentPlaylist. EXPAND and
 * SAVE both read currentPlaylist, so it must already be set by a load or by setCurrentPlaylist.
 * CANCEL takes effect in onStartCommand on the main thread, where it flags the running work and
 * stops the service.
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

public class Audio306833_PlaylistManager extends IntentService {

	/**
	 * The prefix ends with a dot. Dropping that last dot gives the preference file name, and
	 * appending to the prefix gives the broadcast action names.
	 */
	private static final String ACTION_PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.Audio306833.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * This is 24 hours in milliseconds. It applies only when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it is shared by every service instance and by callers of the static accessors. It
	 * is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so an expand reports true from all three status
	 * checks.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio306833_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf(".")), Context.MODE_PRIVATE);
		if (prefs != null) { if (prefs.contains(PREF_KEY_STATUS)) { status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())); } }
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * onStartCommand writes these on the main thread while onHandleIntent reads them on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the playlist only when the load finished, did not fail and was fresh enough.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the load was
	 * cancelled, the status stays LOADING and onHandleIntent reports the cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the moment the load started.
				long currentTimestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedTimestamp = loader.timestamp;
					long age = currentTimestamp - loadedTimestamp;
					// Example: with maxAge 86400000 and a stored timestamp 3600000 ms before the
					// start, age is 3600000 and the playlist is accepted. A timestamp after the
					// start gives a negative age and is treated as STALE.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else { setStatus(PlaylistStatus.STALE); }
				} else if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saving loader, so onDestroy and CANCEL act on the
			// save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent(); broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"); broadcast.addCategory(Intent.CATEGORY_DEFAULT); broadcast.putExtra(EXTRA_FILENAME, fileName); broadcaster.sendBroadcast(broadcast);
				// Returning here means the error status below runs only for invalid input or an
				// IOException.
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf(".")), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { editor.putString(PREF_KEY_STATUS, status.name()); editor.commit(); }
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		// The error broadcast carries the current status name to tell failures apart. File name
		// and playlist id are added only when non-null.
		Intent broadcast = new Intent(); broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR"); broadcast.addCategory(Intent.CATEGORY_DEFAULT); broadcast.putExtra(EXTRA_STATUS, status.name()); if (fileName != null) { broadcast.putExtra(EXTRA_FILENAME, fileName); } if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); } broadcaster.sendBroadcast(broadcast);
	}

	public Audio306833_PlaylistManager() {
		super("Audio306833_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every outcome is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when status is not SAVING, so a save is left to
		// finish. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) { if (loader != null) { if (loader.isSaving() || loader.isLoading()) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; } } }
		if (expander != null) { if (expander.isPending() || expander.isRunning()) { expander.cancel(); } }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is used only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty file name gives ERROR_LOADING plus an error broadcast without
				// attempting a load.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over the load result. It can come from the CANCEL flag,
					// from the loader's own state, or from an expander left over from an earlier
					// EXPAND in this instance.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(fileName, null); }
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent(); broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"); broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// Reached when the load returned null without cancellation. The extra
							// carries the STALE, NOT_FOUND or ERROR_LOADING status set by
							// loadPlaylist.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"); broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				} else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(fileName, null); }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist fromPlaylist = currentPlaylist;
				String fromID = null;
				// Expansion needs an existing playlist. Without one it reports ERROR_EXPANDING
				// with no file name or id.
				if (fromPlaylist != null) { fromID = fromPlaylist.id; } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
				Playlist toPlaylist = null;
				// Each array resource id defaults to 0 when its extra is missing.
				int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackNamesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int artistNamesResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int albumNamesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving requires the flag and a non-empty name. A null name passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean save = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, fromPlaylist.id); return; }
				else if (fromPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and folder. The
						// copied index, repeat mode, shuffle mode and position let the expanded
						// playlist resume at the same place.
						expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.folder);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(fileNamesResId);
							String[] trackNames = resources.getStringArray(trackNamesResId);
							String[] artistNames = resources.getStringArray(artistNamesResId);
							String[] albumNames = resources.getStringArray(albumNamesResId);
							expander.currentIndex = fromPlaylist.currentIndex;
							expander.repeatMode = fromPlaylist.repeatMode;
							expander.shuffleMode = fromPlaylist.shuffleMode;
							expander.position = fromPlaylist.position;
							toPlaylist = expander.addTracks(fileNames, trackNames, artistNames, albumNames).build();
						}
					}
				}
				// A cancellation during the build is reported with the id of the playlist being
				// expanded.
				if (expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, fromID); }
				else {
					if (toPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before currentPlaylist
						// switches to it.
						AudioService.onPlaylistExpanded(toPlaylist);
						if (toPlaylist != null) {
							Intent broadcast = new Intent(); broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"); broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = toPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast before any save result.
						if (save) { savePlaylist(toPlaylist, playlistFileName); }
					} else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, fromID); }
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null here, which savePlaylist turns into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) { /* Do nothing */ }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
