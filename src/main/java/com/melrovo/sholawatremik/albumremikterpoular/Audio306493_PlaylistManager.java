/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it. Each outcome goes out as
 * a local broadcast, and each status change is written to SharedPreferences so other components
 * can poll it through readStatus and the is* helpers. A successful load or expand stores its
 * result in the static loadedPlaylist, which later expand and save requests read. Cancel intents
 * act immediately in onStartCommand on the main thread by flagging the loader or expander that the
 * worker is using.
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
import com.melrovo.sholawatremik.albumremikterpoular.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306493_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; volatile makes each
	 * write visible there.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives this service instance; set when a load or expand broadcast is sent,
	 * or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Replaced by each load or save and read from the main thread to cancel it, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance, so later requests handled by the
	 * same instance report a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Intents received
	private static final String ACTION_LOAD_PLAYLIST = getPackagePrefix() + "action.LOAD";
	/**
	 * Action strings are built from getPackagePrefix, which is a static method, so these
	 * initialisers can call it.
	 */
	private static final String ACTION_SAVE_PLAYLIST = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST_OP = getPackagePrefix() + "action.CANCEL";
	
	// Broadcasts sent
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intent extras included in broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS";
	
	// Various keys
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.melrovo.sholawatremik.albumremikterpoular.Audio306493.PlaylistManager";
	
	public Audio306493_PlaylistManager() {
		super("Audio306493_PlaylistManager");
		// Only the field is set here, so the stored preference keeps whatever an earlier instance
		// wrote until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so only a load is marked cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// If we are currently loading or saving playlist, then cancel loading or saving
			loader.state = LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// If we are currently expanding playlist, then cancel expansion
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	public static String getPackagePrefix() {
		return "com.melrovo.sholawatremik.albumremikterpoular.Audio306493.PlaylistManager.";
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy rather than waiting behind it. The intent is
		// still passed to super, reaches onHandleIntent later, and does nothing there.
		if (intent != null && ACTION_CANCEL_PLAYLIST_OP.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted before validation, so pollers see it for the whole file
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename leaves EXTRA_FILENAME out of the error broadcast.
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a cancel can arrive while loader.load runs. The
				// flag, the loader and the last expander each count.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist without cancellation carries its reason in status: STALE,
					// NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Listeners tell STALE, NOT_FOUND and ERROR_LOADING apart by this status
						// name.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or expand; without one it fails
				// at once.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				String sourcePlaylistId = sourcePlaylist.id;
				
				// Each id must name a string-array resource. A missing extra stays 0, which is not
				// a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				
				// The save flag is only read for a non-empty filename. A null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				if (!("".equals(filename))) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a cancel from onStartCommand
							// can reach it mid-build. The source's metadata is copied onto it.
							expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.artist = sourcePlaylist.artist;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation wins over a built result, so a playlist finished after a cancel is
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the result before listeners do; the broadcast then
						// makes it the new loadedPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// Saving follows the EXPANDED broadcast, so listeners see it first and
						// then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist sourcePlaylist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist or filename goes straight to ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
				// This is taken care of in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on cancellation, loader error, stale file, missing file or IO failure; status
	 * is set to match except on cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the file's age is measured from when the
				// request started.
				long loadStarted = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms before loadStarted,
				// fileAge is 90000000, which is too old, so the result is STALE. A timestamp later
				// than loadStarted gives a negative age, which is also STALE.
				final long fileAge = loadStarted - loader.timestamp;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// loadedPlaylist is not set here; that happens only when broadcastPlaylistLoaded
				// runs.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here is what lets later expand and save requests find it.
			loadedPlaylist = playlist;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the failure status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * A max age of 0 makes the load accept a file of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio306493_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Success returns early. A null playlist, a null or empty filename, or an IOException all
		// fall through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field, but onDestroy skips cancelling it because status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status was ever written. Stored values are always enum names
		// from setStatus, so valueOf finds them.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Each helper reads the preference once, so the answer reflects the last committed status.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
