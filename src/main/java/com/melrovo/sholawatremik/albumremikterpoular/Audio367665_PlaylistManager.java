/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a saved playlist file
 * and checks its age. An EXPAND intent builds a larger playlist from the shared one plus
 * string-array resources. A SAVE intent writes the shared playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * isLoading, isSaving and isExpanding helpers read from other components; results go out as local
 * broadcasts, and a CANCEL intent is handled in onStartCommand on the main thread so it can flag
 * work the worker thread is still doing.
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

public class Audio367665_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader or
	 * saver cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Starts as UNKNOWN; every broadcast copies its name into the STATUS extra, so it must be set
	 * before the broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets it, so once a CANCEL arrives, later LOAD and EXPAND intents handled by
	 * this same instance are treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; written by broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio367665_PlaylistManager() {
		super("Audio367665_PlaylistManager");
	}

	/**
	 * The max age of 0 put here turns off the age check in loadPlaylist, so a saved file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.LOAD", null, 
				context, Audio367665_PlaylistManager.class);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method sends through this instance, so it must be set before any intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles one intent at a time on the worker thread and dispatches on its action; CANCEL
	 * reaches here as well but has already taken effect in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
				// An intent from createLoadIntent always carries 0, so this default applies only
				// to intents built some other way.
				long maxAgeMillisecs = intent.getLongExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // Default 1 day
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// After the load, cancellation is checked in three places: the service flag,
					// the loader's own state, and any expander left from an earlier EXPAND.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Loading was not cancelled.
						if (playlist == null) { // Error loading
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							broadcastPlaylistLoaded(playlist, filename);
						}
					} else { // Loading or expanding was cancelled
						// Overwrites the LOADING status that loadPlaylist leaves on a cancelled
						// load, so the error broadcast reports CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist and is reported as a
					// loading error with no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.EXPAND".equals(action)) {
				String filename;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Resources resources;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				// This local shadows the static field; a null value means nothing has been loaded
				// or expanded yet, and the error broadcast then carries only the status.
				Playlist sharedPlaylist = Audio367665_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sharedPlaylistId = sharedPlaylist.id;

				filesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
				// The empty-filename test only skips saving; a null filename passes it, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) { // check the cancelled flag set by onStartCommand
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharedPlaylist.id);
					return;
				} else if (sharedPlaylist != null && ((resources = getResources()) != null)) {
					// The expander takes the shared playlist's id and folder, copies its author,
					// category, description and image URL, and then adds the tracks from the four
					// resource arrays.
					expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = sharedPlaylist.author;
						expander.category = sharedPlaylist.category;
						expander.description = sharedPlaylist.description;
						expander.imageUrl = sharedPlaylist.imageUrl;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				// This test comes before the null test on the playlist, so a cancel during
				// expansion is reported even when a playlist was built.
				if (expander != null && expander.isCancelled()) {
					// Playlist was cancelled in the middle of expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharedPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist, before broadcastPlaylistExpanded
					// replaces the shared one.
					AudioService.onPlaylistExpanded(playlist);
					// Store the expanded playlist as the shared one and announce it.
					broadcastPlaylistExpanded(playlist);
					// Saving comes after the expanded playlist is shared and changes the status
					// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, each with its own
					// broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sharedPlaylistId);
				}
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is shared at this moment is saved; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Audio367665_PlaylistManager.getSharedPlaylist();
				String filename = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader that is also stored in loader, so a CANCEL or onDestroy can
	 * reach it during the save. A null playlist, a null or empty filename, or an IOException all
	 * end in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			Playlist.PlaylistLoader playlistSaver;
			setStatus(PlaylistStatus.SAVING);
			loader = playlistSaver = new Playlist.PlaylistLoader(playlist);

			if (playlistSaver != null) {
				try {
					playlistSaver.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Called on the main thread for each start, before the intent is queued, which lets CANCEL
	 * reach work already running on the worker thread; every intent, CANCEL included, is still
	 * passed on to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Marks the loader in place; the LOAD branch and loadPlaylist check
					// isCancelled once load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After the service stops, onDestroy cancels any loader or expander that is still
				// active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load finished, was not cancelled and is recent enough.
	 * Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; a cancelled load
	 * leaves the status as LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so a file's age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// Age must lie within 0 to the limit: with a one-day limit, a file stamped
						// 25 hours earlier is STALE, and so is a timestamp in the future, which
						// gives a negative age. A limit of 0 or less accepts any age.
						if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist here, before the LOAD branch makes it
							// the shared playlist and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A save still running is left to finish, while other loader work and a pending or running
	 * expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously on the calling thread, so the static readers see the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Matches the start of the action and broadcast strings, which all begin with this text; the
	 * extra keys use a different prefix.
	 */
	static public String getPrefix() {
		return "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.";
	}
	/**
	 * Extras after STATUS are optional: the filename for load and save failures, the playlist id
	 * for expand failures, and neither when no shared playlist existed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast goes out, so a receiver that
			// calls getSharedPlaylist gets the new one.
			setSharedPlaylist(playlist);
			intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(expandedPlaylist);
			intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio367665_PlaylistManager.sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return Audio367665_PlaylistManager.sharedPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion makes both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

}
