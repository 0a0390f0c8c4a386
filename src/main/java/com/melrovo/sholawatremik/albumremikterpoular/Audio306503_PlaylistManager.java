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
 * <p/>
 */
public class Audio306503_PlaylistManager extends IntentService {
	
	/**
	 * action for loading playlists
	 */
	static final String ACTION_LOAD = 
		Audio306503_PlaylistManager.getActionPrefix() + "action.LOAD";
	
	
	/**
	 * action for expanding playlists
	 */
	static final String ACTION_EXPAND = 
		Audio306503_PlaylistManager.getActionPrefix() + "action.EXPAND";
	
	/**
	 * action for saving currently loaded/expanded playlist
	 */
	static final String ACTION_SAVE = 
		Audio306503_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	/**
	 * action for cancelling all loading/saving/expanding processes
	 */
	static final String ACTION_CANCEL = 
		Audio306503_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	
	/**
	 * extra data for loading, expanding or saving a playlist file
	 */
	static final String EXTRA_FILENAME = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.FILENAME";
	
	/**
	 * extra data for setting the maximum age of a saved playlist that is
	 * still considered fresh
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.MAX_AGE_MILLISECS";
	
	
	
	/**
	 * extra data for broadcasting the id of a playlist
	 */
	static final String EXTRA_PLAYLIST_ID = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.PLAYLIST_ID";
	
	
	/**
	 * extra data for expanding a playlist - resId of arrays of
	 * file names
	 */
	static final String EXTRA_FILES_RES_ID = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.FILES_RES_ID";
	
	
	/**
	 * extra data for expanding a playlist - resId of arrays of
	 * display titles
	 */
	static final String EXTRA_TITLES_RES_ID = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.TITLES_RES_ID";
	
	
	/**
	 * extra data for expanding a playlist - resId of arrays of
	 * display descriptions
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.DESCRIPTIONS_RES_ID";
	
	
	/**
	 * extra data for expanding a playlist - resId of arrays of
	 * track types
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.TRACK_TYPES_RES_ID";
	
	
	
	/**
	 * extra data for expanding a playlist - save after expanding if true
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * action string for broadcasting succesful playlist loads
	 */
	static final String ACTION_PLAYLIST_LOADED_BROADCAST = 
		Audio306503_PlaylistManager.getActionPrefix() + 
		"broadcast.PLAYLIST_LOADED";
	
	
	/**
	 * action string for broadcasting succesful playlist expansion
	 */
	static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = 
		Audio306503_PlaylistManager.getActionPrefix() + 
		"broadcast.PLAYLIST_EXPANDED";
	
	
	/**
	 * action string for broadcasting succesful playlist saves
	 */
	static final String ACTION_PLAYLIST_SAVED_BROADCAST = 
		Audio306503_PlaylistManager.getActionPrefix() + 
		"broadcast.PLAYLIST_SAVED";
	
	
	/**
	 * action string for broadcasting a playlist that did not load
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = 
		Audio306503_PlaylistManager.getActionPrefix() + 
		"broadcast.PLAYLIST_NOT_LOADED";
	
	
	/**
	 * action string for broadcasting error events
	 */
	static final String ACTION_ERROR_BROADCAST = 
		Audio306503_PlaylistManager.getActionPrefix() + 
		"broadcast.ERROR";
	
	
	/**
	 * extra data for broadcasting the current status
	 */
	static final String EXTRA_STATUS = 
		"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager" + 
		".extra.STATUS";
	
	
	/**
	 * Obtained in onCreate. Broadcasts sent through it reach only receivers in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile.
	 * setStatus also copies it to SharedPreferences for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * object that reads or writes a playlist file
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	
	/**
	 * object that expands the current playlist from resource arrays
	 */
	private volatile Playlist.PlaylistExpander builder;
	
	
	/**
	 * true when a cancellation has been issued
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * the currently loaded or expanded playlist stored in memory
	 */
	private static Playlist currentPlaylist;

	
	
	/**
	 * The name given to super is used for the worker thread that runs onHandleIntent.
	 */
	public Audio306503_PlaylistManager() {
		super("Audio306503_PlaylistManager");
	}

	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	
	@Override
	public void onDestroy() {
		// A save that is running is left alone, so an in-progress write is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && 
			loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}




	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing here clears this flag, so it stays set for the rest of this instance's
				// life.
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();				
				}
				stopSelf();
			}
		}
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}




	/**
	 * Creates an intent for loading a playlist specified by its
	 * file name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Audio306503_PlaylistManager.ACTION_LOAD, null, context, 
			Audio306503_PlaylistManager.class);
		intent.putExtra(Audio306503_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist. Leaving the extra out
		// gives the 86400000 ms (24 h) default instead.
		intent.putExtra(Audio306503_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	
	/**
	 * Returns the prefix used for encoding intent actions.
	 */
	public static String getActionPrefix() {
		return "com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.";
	}
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	
	/**
	 * Returns UNKNOWN until setStatus has run once. valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			"com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager",
			MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String status = preferences.getString("STATUS", 
					result.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}
	
	
	
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	/**
	 * Loads a saved playlist, or returns null if no file was found,
	 * the file could not be read or it is too old.
	 * 
	 * @param maxAgeMillisecs		the maximum age of the file that is 
	 * considered fresh
	 */
	private Playlist loadPlaylist(String localFilename,
		long maxAgeMillisecs) {
		
		
		
		Playlist result = null;
		
		
		
		// Stored in the field so that onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read time is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, localFilename);
				// Returns null; the caller then reports cancellation, or a NOT_LOADED broadcast
				// that carries ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long ageMillisecs = now - loader.timestamp;
				// A negative age (timestamp in the future) is also stale. Example: max 86400000 and
				// loaded 90000000 ms ago is STALE.
				if (maxAgeMillisecs > 0 &&
					(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				
				// Called on the worker thread before the LOADED broadcast is sent.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		
		
		
		return result;
	}
	
	
	
	
	
	/**
	 * Saves playlist to disk as a local file.
	 */
	private void savePlaylist(Playlist playlist, String localFilename) {
		// Bad input fails before the status becomes SAVING.
		if (playlist == null || 
			localFilename == null || 
			localFilename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFilename, null);
			return;
		}
		
		
		// Set before the writer replaces the loader field, so onDestroy does not cancel it.
		setStatus(PlaylistStatus.SAVING);
		
		
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, localFilename);
			setStatus(PlaylistStatus.SAVED);
			
			
			Intent intent = new Intent();
			intent.setAction(
				Audio306503_PlaylistManager.ACTION_PLAYLIST_SAVED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
				Audio306503_PlaylistManager.EXTRA_FILENAME, 
				localFilename);
			
			broadcastManager.sendBroadcast(intent);
			
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFilename, null);
		}
		
	}
	
	
	
	/**
	 * Broadcasts an error message
	 */
	private void broadcastError(String localFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio306503_PlaylistManager.ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers call setStatus before this.
		intent.putExtra(
			Audio306503_PlaylistManager.EXTRA_STATUS, 
			status.name());
		if (localFilename != null) {
			intent.putExtra(
				Audio306503_PlaylistManager.EXTRA_FILENAME, 
				localFilename);
		}
		if (playlistId != null) {
			intent.putExtra(
				Audio306503_PlaylistManager.EXTRA_PLAYLIST_ID, 
				playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Sets and saves the current playlist loading/expansion state, 
	 * so it is persistent across Activities.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	
		SharedPreferences preferences = getSharedPreferences(
			"com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager",
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
					"STATUS", status.name());
				// commit() writes synchronously, so the stored status is already updated when the
				// broadcasts that follow are sent.
				editor.commit();
			}
		}
		
	}

	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			
			Playlist playlist = null;
			String localFilename = intent.getStringExtra(
				Audio306503_PlaylistManager.EXTRA_FILENAME);
			
			
			long maxAgeMillisecs = intent.getLongExtra(
				Audio306503_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				86400000L);
			
			
			if (localFilename == null || localFilename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(localFilename, null);
				return;
			}
				
			
			playlist = loadPlaylist(localFilename, maxAgeMillisecs);
			
			// stop here if loading was cancelled
			if (cancelled || 
				(loader != null && loader.isCancelled()) || 
				(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(localFilename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(
						Audio306503_PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					
					// Set before sending, so receivers that call getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					
					broadcast.putExtra(
						Audio306503_PlaylistManager.EXTRA_FILENAME, 
						localFilename);
					broadcast.putExtra(
						Audio306503_PlaylistManager.EXTRA_PLAYLIST_ID, 
						playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				return;
			}
			
			
			
			
			Intent broadcast = new Intent();
			broadcast.setAction(
				Audio306503_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			broadcast.putExtra(
				Audio306503_PlaylistManager.EXTRA_STATUS, 
				status.name());
			broadcast.putExtra(
				Audio306503_PlaylistManager.EXTRA_FILENAME, 
				localFilename);
			broadcastManager.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			
			
			Playlist sourcePlaylist = null;
			Playlist playlist = null;
			// EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left. If there is
			// none, it is an error.
			sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = sourcePlaylist.id;
			
			// All four ids must be supplied. The default 0 is not a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(
				Audio306503_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
				Audio306503_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
				Audio306503_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
				Audio306503_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String localFilename = intent.getStringExtra(
				Audio306503_PlaylistManager.EXTRA_FILENAME);
			// An empty file name turns off saving. A null name still passes here and later ends in
			// ERROR_SAVING.
			boolean saveWhenDone = 
				!"".equals(localFilename) &&
				intent.getBooleanExtra(
					Audio306503_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
					false);
			
			
			
			
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					builder = new Playlist.PlaylistExpander(
						sourcePlaylist.id, 
						sourcePlaylist.folder);
					if (builder != null) {
						
						
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						
						files = 
							resources.getStringArray(filesResId);
						titles = 
							resources.getStringArray(titlesResId);
						descriptions =
							resources.getStringArray(descriptionsResId);
						trackTypes =
							resources.getStringArray(trackTypesResId);
						
						
						builder.link = sourcePlaylist.link;
						builder.locale = sourcePlaylist.locale;
						builder.cacheKey = sourcePlaylist.cacheKey;
						builder.version = sourcePlaylist.version;
						
						
						playlist =
							builder.addTracks(
								files, 
								titles, 
								descriptions, 
								trackTypes)
								.build();
					}
				}
			}
			
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				
				// The expanded playlist is passed here, not the source one.
				AudioService.onPlaylistExpanded(playlist);
				
				
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(
						Audio306503_PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					
					// The expanded playlist replaces the source before the broadcast, and it is
					// the one that gets saved.
					currentPlaylist = playlist;
					
					
					broadcast.putExtra(
						Audio306503_PlaylistManager.EXTRA_PLAYLIST_ID, 
						playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The EXPANDED broadcast is sent before the save starts. The status then moves on
				// to SAVING and SAVED or ERROR_SAVING.
				if (saveWhenDone) {
					savePlaylist(playlist, localFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			
			String localFilename = intent.getStringExtra(
				Audio306503_PlaylistManager.EXTRA_FILENAME);
			
			
			// Saves whatever is current. If nothing is current, the result is ERROR_SAVING plus an
			// error broadcast.
			Playlist playlist = currentPlaylist;
			
			
			savePlaylist(playlist, localFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	
	
}
