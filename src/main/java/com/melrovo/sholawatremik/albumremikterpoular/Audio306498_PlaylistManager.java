/*
 * Runs playlist requests one at a time on a worker thread: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves it to a file.
 * Each step reports its outcome through local broadcasts and stores a status in private
 * SharedPreferences, which the static getStatus helpers let other components read. A loaded or
 * expanded playlist goes into the static currentPlaylist, which EXPAND and SAVE read, so a
 * successful LOAD (or setCurrentPlaylist) must come before either. Cancellation is taken on the
 * main thread in onStartCommand, which flags the service and stops the loader or expander in
 * flight.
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

public class Audio306498_PlaylistManager extends IntentService {
	
	/**
	 * Also used as the SharedPreferences file name and as the prefix of every action string.
	 */
	private static final String TAG
		= "com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager";
	
	// extras use a prefix without the "Audio306498" part
	private static final String EXTRA_PREFIX
		= "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = TAG + ".action.LOAD";
	public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	public static final String ACTION_SAVE = TAG + ".action.SAVE";
	public static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED 
		= TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED
		= TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED
		= TAG + ".broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_SAVED
		= TAG + ".broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_ERROR
		= TAG + ".broadcast.ERROR";
	
	public static final String EXTRA_FILENAME 
		= EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID 
		= EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
		= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; a new service instance starts at false.
	 */
	private volatile boolean cancelled;

	/**
	 * Each request replaces these, so onStartCommand and onDestroy can reach the loader or
	 * expander that is currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Mirrors the last value written by setStatus; the broadcast extras read it from here rather
	 * than from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio306498_PlaylistManager() {
		super(Audio306498_PlaylistManager.class.getSimpleName());
	}

	public static String getPrefix() {
		return TAG + ".";
	}

	/**
	 * Builds an explicit LOAD intent for this service.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		
		Intent intent 
			= new Intent(ACTION_LOAD, null, context, Audio306498_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// 0 disables the stale check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file. A cancelled read
	 * sets no status here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Assigned to the field before reading starts so that a cancel on the main thread can mark
		// this loader as cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading so the read time is not counted in the age; for
				// example, with a max age of 86,400,000 ms and a file timestamp 25 hours earlier,
				// the age is 90,000,000 ms and the playlist is STALE.
				long inLoadTimeForStaleCheck =
					System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					long ageMillis =
						inLoadTimeForStaleCheck - loader.timestamp;
					// A max age of 0 or less skips the check; a negative age (a timestamp later
					// than now) counts as stale.
					if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
			= contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
					prefs.getString(
						KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or file name is reported as ERROR_SAVING without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is wrapped around the playlist so that it can write it out; the field
		// assignment also lets cancel and onDestroy reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Writes with commit, which is synchronous, so a getStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs
			= getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast carries the current status name, so receivers can tell which step
	 * failed; a file name or ID is added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress is allowed to
		// finish as the service is destroyed.
		if (
			status != PlaylistStatus.SAVING 
			&& loader != null 
			&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	// IntentService calls this on its worker thread, one queued intent at a time.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
				final String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// newLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; 
				}
				final Playlist playlist =
					loadPlaylist(filename, maxAgeMillis);
				// A cancel seen after the load overrides whatever loadPlaylist returned, including
				// a loaded playlist.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						ACTION_PLAYLIST_NOT_LOADED);
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(
		                		ACTION_PLAYLIST_LOADED);
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// The playlist is stored before the broadcast, so a receiver that calls
		            	// getCurrentPlaylist gets the new one.
		            	currentPlaylist = playlist;
		            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            	broadcastManager.sendBroadcast(broadcastIntent);
		            }
				}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			final Playlist playlist = currentPlaylist;
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			// The ID is kept so the cancel and failure broadcasts below can name the playlist.
    			String playlistId = playlist.id;
    			int filesResId =
    				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId =
    				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId =
    				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId =
    				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename =
    				intent.getStringExtra(EXTRA_FILENAME);
    			// A save follows only when the flag is set and the file name is not empty; a null
    			// file name passes this test, and savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding =
    				!"".equals(filename) ?
    				intent.getBooleanExtra(
    					EXTRA_SAVE_AFTER_EXPANDING, false) : false;
    			Playlist newPlaylist = null;
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
    			} else if (playlist != null) {
    				Resources resources = getResources();
    				if (resources != null) {
    					// The four string arrays are read by resource ID and handed to addTracks
    					// together; the playlist's own metadata is copied onto the expander before
    					// building.
    					builder =
    						new Playlist.PlaylistExpander(
    							playlist.id, playlist.folder);
    					if (builder != null) {
    						String[] files =
    							resources.getStringArray(filesResId);
    						String[] titles =
    							resources.getStringArray(titlesResId);
    						String[] descriptions =
    							resources.getStringArray(descriptionsResId);
    						String[] trackTypes =
    							resources.getStringArray(trackTypesResId);
    						builder.description = playlist.description;
    						builder.version = playlist.version;
    						builder.author = playlist.author;
    						builder.date = playlist.date;
    						newPlaylist = builder
    							.addTracks(files, titles, descriptions, trackTypes)
    							.build();
    					}
    				}
    			}

    			// The cancel check comes after build, so an expand cancelled mid-build reports
    			// CANCELLED_EXPANDING rather than a result.
    			if (builder != null && builder.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			}

    			if (newPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; then the expanded playlist replaces
					// currentPlaylist before the broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
	    			if (newPlaylist != null) {
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = newPlaylist;
		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    			if (saveAfterExpanding) {
	    				savePlaylist(newPlaylist, filename);
	    			}
	    		} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
	    		}
    		} else if (ACTION_SAVE.equals(action)) {
    			// Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
    			// null.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(
    				currentPlaylist,
    				intent.getStringExtra(EXTRA_FILENAME));
    		} else if (ACTION_CANCEL.equals(action)) {
    			// handled in onStartCommand
    		}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a CANCEL reaches a request
    	// already running on the worker thread; the CANCEL intent is still queued by super and
    	// does nothing there.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (builder != null) {
    				builder.cancel();
    			}
				// Stopping the service leads to onDestroy, which cancels anything still running.
				stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
