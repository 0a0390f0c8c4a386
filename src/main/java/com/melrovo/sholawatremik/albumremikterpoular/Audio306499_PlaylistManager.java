/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the loaded playlist in a static field that other classes read through
 * getCurrentPlaylist. Each step records progress with setStatus, which writes the status to a
 * volatile field and to private shared preferences, so readStatus and the isLoading, isSaving and
 * isExpanding checks work from any context. Results go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the status name. A
 * CANCEL intent is acted on in onStartCommand on the calling thread, so it can flag the loader and
 * expander that a queued request is still using.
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

public class Audio306499_PlaylistManager extends IntentService {

	/**
	 * Last playlist loaded or expanded, assigned before the matching broadcast is sent so
	 * receivers that call getCurrentPlaylist already see it; being static, it outlives each
	 * service instance.
	 */
	private static Playlist sharedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent and never cleared in this instance; it is checked after a load
	 * finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent creates them on the worker thread; loadPlaylist and savePlaylist each replace
	 * playlistLoader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public static String getActionPrefix() {
		return "com.melrovo.sholawatremik.albumremikterpoular.Audio306499.PlaylistManager.";
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when no status has been stored;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio306499.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * Passing 0 instead of omitting the extra bypasses the one-day default in onHandleIntent, so
	 * the age check never rejects a playlist loaded through this intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio306499_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio306499_PlaylistManager.class);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;		
	}	
	
    public Audio306499_PlaylistManager() {
        super("Audio306499_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)     {
    	if (intent != null) {
    		String action = intent.getAction();
    		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    			cancelled = true;    
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is left alone while the status is SAVING, so a save in progress can finish;
    	// under any other status a loader that is still loading or saving is marked CANCELLED, and
    	// a running or pending expander is cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}    	
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String fileName;
            Playlist playlist;
                        
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
    			fileName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
    			
    			playlist = null;
    			
    			if (fileName != null && !"".equals(fileName)) {
    				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the intent
    				// lacks the max-age extra.
    				final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; 
    				long maxAgeMillis = intent.getLongExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
    				playlist = loadPlaylist(fileName, maxAgeMillis);
       				// A cancel can come from the service flag, the loader or the expander; any one
       				// of them turns the outcome into CANCELLED_LOADING even if a playlist was
       				// returned.
       				if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
   	    			
    					if (playlist != null) {
	    					// LOADED EVENT
	    					if (playlist != null) {		
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The shared playlist is replaced before sendBroadcast, so a
				    			// receiver sees the new playlist when it handles the event.
				    			sharedPlaylist = playlist;
				    			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", fileName);
				    			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    			broadcastManager.sendBroadcast(broadcastIntent);
	    					}    				
	    				} else {
	    					// NOT LOADED EVENT
	    			    	Intent broadcastIntent = new Intent();
	    			    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			    	// Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	    			    	broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", status.name());
	    					broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", fileName);
	    			    	broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    			} else {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(fileName, null);  
	    			}
    		    	
    			} else {
    				// Reached when the file name is null or empty.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);    				
    			}	
            
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Local reference, so later assignments to sharedPlaylist do not change the source
            	// during this expansion.
            	Playlist current = sharedPlaylist;
            	if (current != null) {
            		String expandedPlaylistId = current.id;
            		int filesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResId = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String SAVE_AFTER_EXPANDING = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
            	    String fileNameToSaveTo = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
            	    // A null file name passes the empty-string test, leaving the choice to the
            	    // boolean extra; savePlaylist then rejects the null name with ERROR_SAVING.
            	    boolean saveAfterExpanding = !"".equals(fileNameToSaveTo) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            	    
            		playlist = null;
            		// A CANCEL received before this request started stops it before any resources
            		// are read.
            		if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, current.id);    				
        				return;
            		} else {
            			if (current != null) {
                    		Resources resources = getResources();
                    		if (resources != null) {
                    			playlistExpander = new Playlist.PlaylistExpander(current.id, current.folder);
                    			if (playlistExpander != null) {
                            		String[] fileNames = resources.getStringArray(filesResId);
	                        		String[] titles = resources.getStringArray(titlesResId);
	                        		String[] descriptions = resources.getStringArray(descriptionsResId);
	                        		String[] playingModes = resources.getStringArray(trackTypesResId);
	                        		
	                        		// The builder starts from the current playlist's tracks before
	                        		// the resource arrays are passed to addTracks.
	                        		playlistExpander.files = current.files;
	                        		playlistExpander.titles = current.titles;
	                        		playlistExpander.descriptions = current.descriptions;
	                        		playlistExpander.trackTypes = current.trackTypes;
	                        		playlist = playlistExpander.addTracks(fileNames, titles, descriptions, playingModes).build();
                    			}
                    		}
                    	}
            		}

					// The expander can be cancelled from onStartCommand or onDestroy while
					// addTracks or build runs, so a cancelled expansion is reported even if build
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);    				
						return;
					} 
					
        			if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService is told first, then the shared playlist is replaced and
        				// PLAYLIST_EXPANDED is sent.
        				AudioService.onPlaylistExpanded(playlist);
    					// EXPANDED EVENT
    					if (playlist != null) {		
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			sharedPlaylist = playlist;
			    			broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    			broadcastManager.sendBroadcast(broadcastIntent);
    					}
    					
    					// The save runs after the broadcast, so listeners receive the EXPANDED
    					// event before the SAVED or ERROR event.
    					if (saveAfterExpanding) {
    						savePlaylist(playlist, fileNameToSaveTo);
    					}
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, expandedPlaylistId);    				
    				}
            		
            	} else {
            		// No playlist has been loaded yet, so there is nothing to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);    				
            	}            	
            	
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
    			fileName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently shared; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, fileName);
        	
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// do nothing
            }
        }
    }
    
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows; broadcastError and onDestroy read the field copy.
	 */
	private void setStatus(PlaylistStatus p) {
		status = p;
		SharedPreferences prefs = getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.Audio306499.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {				
				editor.putString("STATUS", p.name());
				editor.commit();
			}
    	}

	}
    
    /**
     * The STATUS extra comes from the field, so callers must call setStatus first; the file name
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String expandedPlaylistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        
    	broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null) {
    		broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", fileName);
    	}
    	if (expandedPlaylistId != null) {
    		broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
    	}
		broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its age fits
     * maxAgeMillis. Otherwise it returns null and leaves the status at STALE, NOT_FOUND or
     * ERROR_LOADING, or at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);   			
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { 					
    				// Example: timestamp 1,000 and currentTime 3,601,000 give an age of 3,600,000,
    				// within 86,400,000, so the result is FRESH. A timestamp in the future gives a
    				// negative age, which is STALE unless the max age is non-positive.
    				long playlistAge = currentTime - playlistLoader.timestamp;
    				// a non-positive max age accepts a playlist of any age
    				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
    					playlist = playlistLoader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}    	
			} catch (FileNotFoundException x) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}    		
		}
		return playlist;
    }
    
    /**
     * Sends PLAYLIST_SAVED and returns on success; a null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		// Set again here because the EXPAND path arrives with status EXPANDED; SAVING also
    		// stops onDestroy from cancelling this loader.
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces playlistLoader, so a later CANCEL marks this saver rather than the earlier
    		// loader.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
    			try {
    				playlistLoader.save(this, fileName);
    				setStatus(PlaylistStatus.SAVED);
    		    	
    		    	Intent broadcastIntent = new Intent();
    		    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);    		    	
		    		broadcastIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", fileName);
    				broadcastManager.sendBroadcast(broadcastIntent);
    				return;
    			} catch (IOException x) {
    				x.printStackTrace();
    			}
        	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);  
    }
    
}
