/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND adds tracks from string-array resources to the last playlist, and
 * SAVE writes the last playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the static is...() helpers. Results go out as local broadcasts carrying the filename, playlist
 * id or status name. The loaded or expanded playlist itself is kept in a static field for
 * receivers to fetch. CANCEL is caught in onStartCommand so it can interrupt a job that is still
 * running.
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

public class Audio327202_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the job on the worker thread, hence
	 * volatile; the same holds for the loader and expander fields.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the last status passed to saveStatus; broadcastError and the not-loaded broadcast
	 * read this field, so saveStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Most recently loaded or expanded playlist, read by the receivers of
	// the broadcasts.
	private static Playlist lastPlaylist;

	/**
	 * Reads the persisted status rather than the field, so it needs only a context and no service
	 * instance; without a saved status it gives UNKNOWN.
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
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	public Audio327202_PlaylistManager() {
		super("Audio327202_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time on its worker thread, so CANCEL is acted on
		// here on the main thread, where it can reach a load or expansion already in progress;
		// super still queues the intent, and onHandleIntent ignores it.
		if (intent != null
				&& "com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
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

	@Override
	public void onDestroy() {
		// A save is left alone while the status is SAVING, so destroying the service does not cut
		// a file write short; other loads and pending or running expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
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

			if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.LOAD"
					.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is used; buildLoadIntent always sets 0,
				// which turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(
						"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// An empty or absent filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Any cancel flag wins over the result, even when loadPlaylist returned a
					// playlist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// loaded playlist
						sendPlaylistLoadedBroadcast(filename, playlist);
					} else {
						// not loaded
						Intent broadcastIntent = new Intent();
						// Reached when loadPlaylist returned null without a cancel, so the status
						// extra carries whatever it left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent
								.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.EXPAND"
					.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from the last load, expansion or
				// setLastPlaylist; without one it fails with ERROR_EXPANDING.
				final Playlist playlist = lastPlaylist;
				if (playlist == null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// Each id must name a string-array resource; an absent extra yields 0, which
					// getStringArray cannot resolve and throws for.
					final int filesResId = intent.getIntExtra(
							"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent
							.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
					// A save is requested only by a non-empty filename together with
					// SAVE_AFTER_EXPANDING set to true; a null filename passes the first test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean createAndSaveToFile = !"".equals(saveFilename)
							&& intent
									.getBooleanExtra(
											"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// A CANCEL that arrived before the expander was built ends the job here,
					// before any resources are read.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.folder);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the source playlist's creation and modification times,
								// description and library flag so the expanded copy keeps them.
								expander.timeCreated = playlist.timeCreated;
								expander.timeModified = playlist.timeModified;
								expander.description = playlist.description;
								expander.createdInLibrary = playlist.createdInLibrary;
								expandedPlaylist = expander.addTracks(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked first, so a cancel reported by the expander discards any playlist
					// that was built.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Order is status, then the audio service, then the broadcast (which
						// replaces lastPlaylist), then the optional save, which moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						saveStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendPlaylistExpandedBroadcast(expandedPlaylist);

						if (createAndSaveToFile) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.SAVE"
					.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				final Playlist playlist = lastPlaylist;
				final String filename = intent
						.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loads and is recent enough; every other outcome returns
	 * null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Stored in the field before loading so onStartCommand and onDestroy can mark it CANCELLED
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long timeStart = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load returns null without changing the LOADING status; a failed one
				// saves ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return when loading was stopped
					if (loader.hasFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long timeLoadChunks = loader.timestamp;
					// Age of the stored data. For example, a start of 10000 and a loader timestamp
					// of 4000 give 6000; with maxAgeMillis 5000 that is STALE, and with 0 the
					// check is skipped and the playlist is used. A timestamp later than the start
					// gives a negative age, which is also STALE when a limit is set.
					final long loadTime = timeStart - timeLoadChunks;
					if (maxAgeMillis > 0 && (loadTime < 0 || loadTime > maxAgeMillis)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fileNotFound) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own NOT_FOUND status.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Writes the playlist through a save-mode loader and broadcasts PLAYLIST_SAVED; a null or
	 * empty argument or an IOException falls through to ERROR_SAVING and an error broadcast with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedPlaylist = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field, so onDestroy's isSaving check and CANCEL
			// apply to this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					saveStatus(PlaylistStatus.SAVED);

					// broadcast the file was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savedPlaylist = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (!savedPlaylist) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver calling getLastPlaylist gets this playlist; only
			// its id travels in the intent.
			lastPlaylist = playlist;
			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = expandedPlaylist;
			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID",
					expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The status extra comes from the field, so callers save the failure status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.LOAD",
				null, context, Audio327202_PlaylistManager.class);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check, so a load started this way accepts data of any age.
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Shared start of every action string used here; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.";
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist list) {
		lastPlaylist = list;
	}

	/**
	 * Updates the field, then persists the name with commit, which returns only after the write,
	 * so a readStatus that follows sees the new value.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				"com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
}
