/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts carrying the file name, playlist id or status.
 * Each step records its status in a volatile field and in private shared preferences, so other
 * components can query progress through readStatus and the isLoading/isSaving/isExpanding helpers.
 * The loaded or expanded playlist is kept in a static field that expand and save read, so both
 * need an earlier successful load or expand. Cancel requests are handled in onStartCommand on the
 * main thread, where they flag the service and cancel whichever loader or expander is running.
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

public class Audio327228_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared by every request handled
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;	

	/**
	 * Preference key under which setStatus stores the status enum's name().
	 */
	private static final String READ_STATUS_PREFERENCE = "STATUS";
	private static final String PREFERENCES = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager";
	private static final String ACTION_SAVE = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum accepted age of a saved playlist, in milliseconds; zero or less accepts any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID";

	public Audio327228_PlaylistManager() {
		super(Audio327228_PlaylistManager.class.getSimpleName());
	}

	public static String getPreferencesName() {
		return PREFERENCES + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
	 * with valueOf, which works because setStatus only ever writes a constant's name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (p != null && p.contains(READ_STATUS_PREFERENCE)) {
			s = PlaylistStatus.valueOf(p.getString(READ_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The current status is always sent, so receivers can tell which step failed; the file name
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Explicit intent aimed at this service, so onHandleIntent receives it as a load request.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null, context, Audio327228_PlaylistManager.class);
		// a maximum age of 0 accepts a saved playlist of any age
		long expires = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, expires);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;		
	}
	
	/**
	 * The field is updated first, then the preference; commit() writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(READ_STATUS_PREFERENCE, status.name());
				e.commit();
			}
		} 
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty file name ends with ERROR_SAVING before any loader is
		// created.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(p);
		if (loader == null) {
			return;				
		}
		try {
			// An IOException from save skips the SAVED status and the success broadcast, and ends
			// in ERROR_SAVING with an error broadcast.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);			
		}
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. On cancel the
	 * status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long expiry) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return p;	
		}
		try {
			// The clock is read before loading, so the age includes the time spent reading the
			// file.
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without changing the status; onHandleIntent then
			// reports it as CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			long timeLoaded = loader.timestamp;
			// Example: with a 24-hour maximum of 86,400,000 ms and a timestamp 25 hours old, the
			// age is 90,000,000 ms, which exceeds the maximum and gives STALE; a timestamp in the
			// future gives a negative age and is also STALE.
			long age = timeNow - timeLoaded;
			// a maximum age of zero or less accepts any age
			long maxAge = expiry;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return p;
			}
			p = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before onHandleIntent stores the playlist and sends the
			// loaded broadcast.
			AudioService.onPlaylistLoaded(p);			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 		
		return p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is obtained in onCreate, which runs before any intent is
		// delivered, so every later broadcast can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed on to IntentService; a cancel that
		// reaches onHandleIntent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the default is 86,400,000 ms, that is 24 hours;
			// createLoadIntent always sets 0, which accepts any age.
			long maxAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			//		24 hours
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load whatever its result, so a cancel overrides
			// even a successfully loaded playlist.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			if (p != null) {
				if (p != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast is sent, so receivers that call
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(p);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// A null playlist means the status holds the reason, such as STALE, NOT_FOUND or
				// ERROR_LOADING, and that status is sent with the broadcast.
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			String expandedId = null;
			// Local snapshot of the static playlist; it hides the field for the rest of this
			// branch.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null) {
				expandedId = currentPlaylist.id; // will be used in case something goes wrong
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// expandedId is still null here, so this error broadcast carries no playlist id.
				broadcastError(null, expandedId);
				return;
			}
			// the expanded playlist is built from string arrays defined in the resources
			int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// All four resource ids default to 0, which is never a valid resource, so
			// getStringArray below throws Resources.NotFoundException; callers must supply every
			// id.
			int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes the empty-string test, but savePlaylist then rejects it and
			// sets ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,expandedId);
				return;
			}
			Resources resources;

			if (currentPlaylist != null && (resources = this.getResources()) != null) {
				// The expander starts from the current playlist's id and folder, so the expanded
				// playlist keeps the same id.
				expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
				if (expander != null) {
					String[] files = resources.getStringArray(resFiles);
					String[] titles = resources.getStringArray(resTitles);
					String[] descriptions = resources.getStringArray(resDescriptions);
					String[] trackTypes = resources.getStringArray(resTrackTypes);
					// copy the remaining playlist properties to the expander
					expander.author = currentPlaylist.author;
					expander.link = currentPlaylist.link;
					expander.description = currentPlaylist.description;
					expander.imageUrl = currentPlaylist.imageUrl;
					// The four arrays come from the resources named in the intent and are passed
					// in this order: files, titles, descriptions, track types.
					p = expander.addTracks(files,titles,descriptions,trackTypes).build();
				}
			}		
			// A cancel from onStartCommand can arrive while tracks are being added or built, so
			// the expander is checked again before the result is used.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,expandedId);
				return;
			}
			if (p != null) {
				// The order is EXPANDED status, AudioService notified, current playlist replaced
				// and broadcast, then the optional save, which moves the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. currentPlaylist
				// is replaced only below.
				AudioService.onPlaylistExpanded(p);
				if (p != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(p);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(p, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,expandedId);
			}			
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// savePlaylist overwrites this status with ERROR_SAVING when there is no current
			// playlist or the file name is null or empty.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
			return;
		}
	}	

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save already running can
		// finish; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


}
