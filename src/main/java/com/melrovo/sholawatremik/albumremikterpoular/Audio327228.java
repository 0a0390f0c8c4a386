/*
 * Shows one fixed audio playlist with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built here
 * from the Audio327228 resource arrays or loaded and expanded by Audio327228_PlaylistManager. The
 * manager answers with local broadcasts, which PlaylistManagerReceiver turns into a new playlist
 * handed to the service through relinkPlaylist. onStart binds the service and registers the
 * receivers, and onStop undoes both, so the seek bar, title and buttons follow service broadcasts
 * only between those calls. Shuffle and repeat modes live in a private preferences file and are
 * reapplied to every loaded playlist. Row context menus set sounds through a settings-then-storage
 * permission chain, share tracks and open a track info dialog filled by background metadata tasks.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio327228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Receives the audio service's local broadcasts; it is registered in onStart for five actions
	 * and unregistered in onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service plays one playlist at a time; when it is on a different list than this
			// screen shows, its state, position and title must not overwrite these controls, so
			// every action is dropped here.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
				intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, because
				// Enum.valueOf throws on an unknown name and on null.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing a new track: the title is taken straight from the service, the
					// pause button is shown, and the time and seek bar are reset to zero before
					// the first position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateControls();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused keeps the last position on screen, and the blinker makes the
					// current-time text flash until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop clears the cached seek bar, so it is looked up again here before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// statusText holds whatever was last passed to setTrackTitle; a stopped
						// player blanks the title, except when the no_track placeholder is
						// showing, which is kept as it is.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn on every state change so their per-track play indicators match
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updateControls sets from the service's duration, and it is formatted with
					// TimeFormatter for the time label.
					int position = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track placeholder. A non-empty
				// text that arrives while the service is stopped becomes blank instead, unless the
				// placeholder is on screen, matching the Stopped handling above.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if (!"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {
				// Taken together, this test matches only the ERROR action, so a TRACK_CHANGED
				// broadcast passes through this method with no effect; an error message, when
				// present, replaces the track title.
				String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService result actions RINGTONE_SET and ERROR, and
	 * unregistered in onStop; onReceive changes no state of the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results for loading, expanding, saving and errors, turning a
	 * loaded or expanded list into this activity's playlist and passing it on to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hasTrack must be computed before playlist is replaced: it compares the service's
				// list with the list shown so far, and is true when the service has no list or is
				// on this one, meaning the new list should replace it.
				boolean hasTrack = false;
				if (audioService != null) {
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) {
						hasTrack = true;
					}
				}
				// The modes are read from the preferences before the swap, so the user's stored
				// shuffle and repeat choice wins over whatever the loaded list carries.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio327228_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// relinkPlaylist carries the service's current track over into the new list
					// before the view is refreshed, so the highlighted row and the player's track
					// agree.
					relinkPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writing the freshly loaded list back through the manager keeps the saved
					// file in step with the applied modes.
					savePlaylist();
					if (hasTrack) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// After updateControls, a paused service on this list restarts the time
					// blinker, which updateControls' no-track branch would otherwise leave
					// stopped.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so the list is rebuilt from resources; the manager
				// then answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded list, except that no save request is sent,
				// because expandPlaylist already asked the manager to save after expanding, and
				// updateControls is not called.
				boolean hasTrack = false;
				if (audioService != null) {
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) {
						hasTrack = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio327228_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					relinkPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (hasTrack) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner is hidden even when the manager returned no list, so an
				// empty result does not leave it spinning.
				hideRefreshAction();
			} else if (!"com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only an expansion error
				// changes the screen, by stopping the refresh spinner that expandPlaylist started.
				String statusName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Has no handling for any action; onReceive returns without reading the intent.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds the share text for a track. Artist, album and year that are present are joined inside
	 * parentheses after the title, and a shareable uri is appended. Example: title "Intro", no
	 * artist, album "Live", year "1999" gives "Intro (Live, 1999)". With no title the uri alone is
	 * used, and with neither, the empty string is still passed to the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String str = "";
		if ((item != null) && ((item.title != null) && (item.title.length() > 0))) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title += ", " + album;
					}
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasAlbum) {
					title += album;
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}
			if (item.hasShareableUri()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}
			str = title;
		} else if ((item != null) && ((item.uri != null) && (item.uri.length() > 0))) {
			str = item.uri;
		}
		return getString(R.string.listening_to, str);
	}

	/**
	 * defaultColor stays -1 until onCreate resolves it through ColorUtils; it selects the display
	 * name used in the share fallback text.
	 */
	private static boolean defaultFlag = true;
	int defaultColor = -1;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Request codes for the storage permission, each tied to one RingtoneManager sound type;
	 * requestPermissions echoes them back to onRequestPermissionsResult, which picks the sound
	 * type from them.
	 */
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Code for the system write-settings screen; onActivityResult matches on it to resume the
	 * stored sound request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; they
	 * share no space with the permission request codes, so the value 2 appearing in both does not
	 * clash.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_PREPARING_INFO = 3;
	/**
	 * Context menu groups: the group id selects the action in onContextItemSelected, and each
	 * entry's item id carries the playlist position of the row.
	 */
	private final static int MENU_ORDER = 0;
	private final static int MENU_GROUP_SET_RINGTONE = 1;
	private final static int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_SET_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_START_DOWNLOAD = 12;
	private final static int MENU_GROUP_STOP_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY_AUDIO_ITEM = 14;
	private final static int MENU_GROUP_PLAY_AUDIO_ITEM_CONTEXT = 15;
	private final static int MENU_GROUP_PAUSE_AUDIO_ITEM = 16;
	private final static int MENU_GROUP_STOP_AUDIO_ITEM = 17;
	private final static int MENU_GROUP_RESTART_AUDIO_ITEM = 18;
	private final static int MENU_GROUP_DELETE_CACHED_ITEM = 19;
	/**
	 * A pending sound request waiting on a permission: the request code and the track index it
	 * applies to; -1 in either means nothing is pending, and both are reset together once the flow
	 * ends.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Active tint for controls and text; the initial value holds until applyThemeColors replaces
	 * it with the toolbar theme or swatch colour. iconTintColor is the dimmer tint used for
	 * inactive shuffle and repeat icons.
	 */
	private int themeColor = -536870913;
	private int iconTintColor = -536870913;
	/**
	 * Last text put into the track title, kept even when the view is missing; it is saved in
	 * instance state and compared with the no_track placeholder to decide whether a title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * serviceBinding is set before bindService returns, so onStart and playTrack do not bind twice
	 * while waiting for onServiceConnected; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView currentTimeView;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the current-time label according to blinkVisible and then flips the
	 * flag, so the label alternates on every run. It is started when playback pauses and stopped
	 * by stopBlinking.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so posted runnables run on its thread; metadata results are
	 * posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by cacheConnection; while cacheService is null, cache actions fall back to startService
	 * intents for AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Background reconciliation of cache records; cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once per creation of the track info dialog and refilled in onPrepareDialog each
	 * time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, saved in onSaveInstanceState and restored in onCreate so
	 * the dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; it is non-null from the context menu choice until a
	 * result is posted, and is saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask infoTask;
	/**
	 * A live stream whose uri equals this value skips the stream lookup and shows only the plain
	 * track info; the value is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list has to be expanded and loaded through the playlist manager; it
	 * decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private int displayRotation = -1;
	/**
	 * Auto-play requests: autoPlayTrack comes from the launch intent's AutoPlayTrack extra, with
	 * -1 meaning none, and autoPlayPending asks to play from the first track. Each is consumed
	 * once, by refreshPlaylistView or onServiceConnected.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists and
	 * saved in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; it decides whether
	 * onPrepareDialog fills the dialog and whether the dialog scroll offset is saved.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingOperation pendingLoad;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Connects this activity to the playback service and reconciles playlists: the service takes
	 * this list when it has none, and when both hold the same tracks the service's own object is
	 * adopted so both sides share one current index and state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference whose target may be null, which
			// is why the steps below test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateControls();
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives this activity's list without
				// starting playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service's list has the same content, its object replaces the local
					// one and the adapter is pointed at it, so row highlights follow the service's
					// current index.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track index from the launch intent takes priority over a pending
				// play-from-start request. Both are cleared, so a later reconnect does not start
				// playback again.
				// As in refreshPlaylistView, playback starts only while the service is stopped or
				// paused on another playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (canStart) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
			// Icons are refreshed from the stored modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Assumes the binder is a ServiceBinder; once bound, the cache service is given its
			// active file name and asked to preload the file for this screen.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preload("Audio327228_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The pending load is dropped with the connection, since it cannot complete without
			// the service.
			pendingLoad = null;
		}
	};

	/**
	 * Reconciles cache records of this playlist's tracks with the files on disk and with the
	 * player's state in the background, then redraws the rows if anything changed. All data is
	 * read through the activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio327228 activity;

		@Override
		final protected void onCancelled() {
		}

		@Override
		final protected void onPostExecute(Object result) {
			// The Boolean from doInBackground reports whether any record was changed; rows are
			// redrawn only then, and not after cancellation.
			boolean changed = ((Boolean) result).booleanValue();
			if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		final protected Object doInBackground(Object[] objArr) {
			boolean changed = false;
			// Nothing is done without both a playlist and a bound cache service; each pass checks
			// for cancellation before every track.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isStorageAvailable();
				boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used as current, so
					// no track in this list counts as current.
					AudioItem current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A record is valid only with storage available, a non-empty
									// file name and an existing file at the cache service's path
									// for it; a cached flag without such a file is cleared.
									boolean valid = cacheEnabled && (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (!valid) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = cacheEnabled && (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (valid) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With automatic download enabled, queued tracks are handed to the
								// download queue, except live streams and tracks that cannot be
								// downloaded.
								if (prefetchEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A record still marked playing or streaming for a track the
									// service is not on is stale and becomes STOPPED.
									if (!isSame || !isCurrent) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and it is left as is when the
							// player is stopped.
							if (isSame && isCurrent) {
								AudioCacheService activeService = activity.cacheService;
								if (activity.audioService.isPlaying()) {
									activeService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activeService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; the continue statements skip
					// records that are already consistent, so changed is set only after an actual
					// update.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean valid = cacheEnabled && (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (!valid) {
										activity.cacheService.setItemFlag(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = cacheEnabled && (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (valid) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService activeService = activity.cacheService;
			}
			// Boxed for onPostExecute, which unboxes it.
			return new Boolean(changed);
		}
	}

	/**
	 * Builds the analytics event name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * From Android 6.0 (API 23) writing system settings needs the user's grant through
	 * Settings.System.canWrite; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; a device that reports
	 * PHONE_TYPE_NONE, such as one without a phone radio, cannot get a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index, a non-live track and, for
	 * ringtones only, phone service; each failing check shows its own toast. When all pass, the
	 * item, folder and sound type are sent to SetRingtoneService, which reports back with
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio327228.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(Audio327228.this, SetRingtoneService.class);
							intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(Audio327228.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio327228.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio327228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio327228.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeLabel(int soundType) {
		int labelId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(labelId);
	}

	/**
	 * Finishes a track info request by posting to the handler: the progress dialog is removed and
	 * the info dialog shown. infoTask and pendingTrackItem are cleared first, so cancelling the
	 * dialog afterwards cannot cancel a finished task.
	 */
	void showTrackInfo(final AudioItem item, final ParsedResult result) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PREPARING_INFO);

					String shoutcast = "";
					// With stream data, the song title follows the title after a blank line, and
					// the status, listener counts and bitrate fill the shoutcast section. This
					// path always leaves artist, album and year blank.
					if ((result != null) && (result != ParsedResult.empty())) {
						// The platform line separator splits the title block and the listener
						// lines.
						String prop = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + prop + prop + result.getSongTitle()) : item.title;
						// A nonzero status reads as online; the current and unique listener counts
						// share one line, followed by peak, maximum and bitrate lines.
						shoutcast = (getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + prop + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + prop + getString(R.string.metadata_peak_listeners, result.peakListeners) + prop + getString(R.string.metadata_max_listeners, result.maxListeners) + prop + getString(R.string.metadata_bitrate, result.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the previous text instead
	 * of making another toast; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon, and
	 * stores the mode under PLAYLIST_MODE with a synchronous commit so getShuffleMode reads it
	 * back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist sPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (sPlaylist != null) {
			sPlaylist.shuffleMode = mode;
			// The service's list is shuffled only when there is no local list or hasSameOrder
			// reports an order different from the local one just shuffled.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !sPlaylist.hasSameOrder(playlist))) {
				sPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The repeat mode goes to the service, the local playlist, the icon and the REPEAT_MODE
	 * preference; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause appears only when isPlaying is true and the
	 * service is on this playlist. Example: a service playing another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showControls = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showControls) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showControls) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
	 * other mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SHUFFLE:
					imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use the active
	 * colour, and OFF uses the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Views are looked up lazily and cached, so these setters work after onStop or playTrack drop
	 * the cached view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later placeholder checks
	 * see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Leaves the time label visible when blinking stops; with no current-time view found yet, the
	 * blinker keeps running.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the position as current locally, then, only with a bound service, hands over this
	 * playlist and sends a play intent with TRACK_INDEX through startService, so playback can
	 * continue after unbinding. The item comes from the adapter, so a missing adapter or item
	 * plays nothing.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes updateControls replace the title with the
				// service's now-playing text.
				trackTitleView = null;
				// If the connection is not up yet, onServiceConnected refreshes the controls;
				// otherwise they are refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void relinkPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The comparison is with the old local playlist; if the service already holds that
				// object, no index is carried over. Otherwise the service's list must hold the
				// same tracks as the new list, or the method returns without handing over.
				if (!servicePlaylist.isSameObject((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Starts from the service list's current index, but if it no longer points at
					// the service's current item, that item is searched in the new list by item
					// and then by uri. Example: the playing track sat at index 3 and is at 5 in
					// the new list, so 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the rows show whether the current track is playing
				// or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by button id; cancelling through back
	 * or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then asks the user to open the system's write-settings page for this
	 * package; onActivityResult resumes with requestStoragePermission if the grant was given, and
	 * declining or cancelling clears the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestArg) {
		permissionRequestCode = requestCode;
		permissionRequestArg = requestArg;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		});
	}

	/**
	 * Stores the request, then acts at once when storage permission is held; otherwise it shows a
	 * rationale dialog before requesting, or requests directly. The answer arrives in
	 * onRequestPermissionsResult, which reads the stored track index.
	 */
	private void requestStoragePermission(int requestCode, int requestArg) {
		permissionRequestCode = requestCode;
		permissionRequestArg = requestArg;
		if (ContextCompat.checkSelfPermission(Audio327228.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio327228.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, which holds the requestCode passed in
								// above unless the request was cleared.
								ActivityCompat.requestPermissions(
										Audio327228.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
						Audio327228.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
			// Permission already granted: the sound is set immediately and the stored request is
			// cleared.
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL when nothing is stored; the stored text must
	 * be a ShuffleMode name, since valueOf throws otherwise. The playlist and service fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same rules as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * One named preferences file holds the shuffle and repeat modes; the list scroll position goes
	 * to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager: an expander
	 * built with the current modes becomes the manager's current playlist, the intent carries the
	 * array ids and file name, and the manager replies with PLAYLIST_EXPANDED or ERROR. The
	 * refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio327228_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio327228/playlist_788986_688754_327228";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager reads its current playlist statically, so it is set before the service is
		// started and is in place when the intent is handled.
		Audio327228_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID",
				com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio327228_track_files
		);
		intent.putExtra(
				"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID",
				com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio327228_track_titles
		);
		intent.putExtra(
				"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio327228_track_descriptions
		);
		intent.putExtra(
				"com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio327228_track_types
		);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio327228_playlist.json");
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. Auto-play needs a bound service; while audioService is null both requests stay pending
	 * for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio327228));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play starts only while the service is stopped, or is paused on another
			// playlist. Both autoPlayTrack and autoPlayPending are consumed whether or not
			// playback started.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request the method ends here, leaving autoPlayPending
				// untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0 so the restore scroll stays in range.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service and a local list that matches the service's list; most
	 * control updates depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			// The refresh item's view is replaced with a progress view from refresh_action_view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			pending = false;
		} else {
			// The menu is not created yet; start the progress once it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Restores the plain refresh icon and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Publishes the current playlist to the manager, then asks it to save the list to its JSON
	 * file; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.action.SAVE",
				null,
				this,
				Audio327228_PlaylistManager.class
		);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio327228_playlist.json");
		Audio327228_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved JSON list, passing maxAge in milliseconds. onCreate and
	 * onRestart pass 86400000, one day, and onCreate passes 0 when track info is being restored.
	 * The reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers expansion) or ERROR.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.action.LOAD",
				null,
				this,
				Audio327228_PlaylistManager.class
		);
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio327228_playlist.json");
		intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * A null uri is never new; otherwise it is new unless it equals lastBadHtml.
	 */
	private boolean isNewTrackInfo(String trackUri) {
		return (trackUri != null) && !trackUri.equals(lastBadHtml);
	}

	/**
	 * A colour of -1 means no colour was supplied, so the primary text colour of the toolbar theme
	 * is used; if that theme attribute is missing, themeColor keeps its earlier value. Playback
	 * buttons and time and title text get themeColor, while shuffle and repeat get the inactive
	 * tint until their update methods apply the active colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeRes));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		iconTintColor = themeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), themeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout onCreate uses.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio327228_activity_title);
	}

	/**
	 * Entries are only offered for a valid position; each entry's item id is the position, which
	 * onContextItemSelected reads back. Track info needs a real item, and ringtone needs phone
	 * service as well as its flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, MENU_ORDER, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, MENU_ORDER, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, MENU_ORDER, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, MENU_ORDER, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, MENU_ORDER, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position stored when the entry was added; -1 marks an entry
		// without one and goes to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_SET_RINGTONE:
					if (ringtoneAllowed) {
						// Setting a sound needs two grants in turn: the write-settings grant
						// first, through the system page, then storage permission; the track index
						// travels along as the request argument.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						}
						return true;
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						}
						return true;
					}
					break;
				case MENU_GROUP_SET_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
						}
						return true;
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								String text = buildNowPlayingText(shareItem);
								// If the built text is empty, the share text falls back to the
								// listening_to format with the display name from ColorUtils.
								String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorUtils.getDisplayName(this, defaultColor)) : text;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				case MENU_GROUP_TRACK_INFO:
					// Only records the item and shows the progress dialog; onPrepareDialog starts
					// the matching metadata task.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_PREPARING_INFO);
						}
					}
					return true;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						// Download and play: a play intent for this track is wrapped in a
						// PendingIntent and given to the cache service, which is to fire it after
						// the download. Live streams and tracks that cannot be downloaded are
						// ignored.
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							// Separate request codes from RequestCodes.next keep the play and load
							// PendingIntents distinct, since PendingIntents with equal intents and
							// request codes are treated as the same one.
							int downloadRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = trackItem.title;
							Intent playIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio327228_PlaylistManager.getPreferencesName());
							if ((trackTitle != null) && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio327228_PlaylistManager.createLoadIntent(this, "Audio327228_playlist.json");
							playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent downloadIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
							if (downloadIntent != null) {
								if (cacheService != null) {
									cacheService.download(trackItem.uri, false, true, downloadIntent);
								} else {
									Intent intent = new Intent(
											"com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
									intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", downloadIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					return true;
				case MENU_GROUP_START_DOWNLOAD:
					if (playlist != null) {
						AudioItem startItem = playlist.getItem(index);
						if ((startItem != null) && startItem.isDownloadable() && !startItem.type.isLiveStream()) {
							// Starting a download only queues the uri, directly or through a
							// DOWNLOAD intent with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.enqueueDownload(startItem.uri);
							} else {
								Intent intent = new Intent(
										"com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", startItem.uri);
								intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					return true;
				case MENU_GROUP_STOP_DOWNLOAD:
					// Stopping a download needs the bound cache service; without it the choice
					// does nothing.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem stopItem = playlist.getItem(index);
						if (stopItem != null) {
							cacheService.cancelDownload(stopItem.uri);
						}
					}
					return true;
				case MENU_GROUP_PLAY_AUDIO_ITEM:
				case MENU_GROUP_PLAY_AUDIO_ITEM_CONTEXT:
					// Play entries break out of the switch and end at the final return.
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PAUSE_AUDIO_ITEM:
					if ((audioService != null) && (playlist != null)) {
						Playlist playlistObj = playlist;
						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause, stop and restart act only when the service plays this list and
						// the position is the current track.
						if (playlistObj.matches(servicePlaylist) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case MENU_GROUP_STOP_AUDIO_ITEM:
					if ((audioService != null) && (playlist != null)) {
						Playlist playlistObj = playlist;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlistObj.matches(servicePlaylist) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case MENU_GROUP_RESTART_AUDIO_ITEM:
					if ((audioService != null) && (playlist != null)) {
						Playlist playlistObj = playlist;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean restart = false;
						// Restart on the playing track seeks the player to zero and clears the
						// stored progress; for any other track only the stored progress is
						// cleared, which needs the cache service. The rows are redrawn when either
						// happened.
						if (playlistObj.matches(servicePlaylist) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							restart = true;
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
						} else if (cacheService != null) {
							restart = true;
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						if (restart) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case MENU_GROUP_DELETE_CACHED_ITEM:
					// Deletion goes to the bound cache service, or else as a DELETE intent to
					// AudioCacheService.
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(deleteItem.uri);
							} else {
								Intent intent = new Intent(
										"com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", deleteItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Reached after a break: a disallowed sound or share entry, a share without an intent, or
		// a play entry; all report the item as handled.
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, then obtains the playlist: through the
	 * manager for expandable lists, or built here from the resource arrays. Theme colours are
	 * applied last, once all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio327228_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With the inflated id set to -1 (View.NO_ID), the inflated layout keeps the id its
			// own root declares.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Later code reads recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = ColorUtils.getDefaultColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo is true when the info dialog was showing or a fetch was under
			// way; it makes the playlist load pass a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so recreating the activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is idle, an expandable list is loaded through the manager and any other
		// list is built here. While it is busy, the flags are recomputed only on a fresh start.
		if (!Audio327228_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio327228_track_types, R.array.Audio327228_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a normal fresh launch passes 86400000, one day; a launch restoring the
				// info dialog or its fetch passes 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays with
				// the stored modes; audioService is still null here, so refreshPlaylistView leaves
				// auto-play to onServiceConnected.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio327228/playlist_788986_688754_327228";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio327228_track_files,
						R.array.Audio327228_track_titles,
						R.array.Audio327228_track_descriptions,
						R.array.Audio327228_track_types);
				loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets needRefreshAction and playlistExpandable to the same
				// result.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio327228_track_types, R.array.Audio327228_track_files);
			}
			if (Audio327228_PlaylistManager.isExpanding(this)) {
				// A running expansion keeps the refresh spinner going, deferred until the menu
				// exists.
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; the track info
	 * dialog's buttons and cancel clear showingTrackInfo, and the progress dialog's cancel stops
	 * the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int buttonId) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_PREPARING_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Without a running task the cancel leaves pendingTrackItem and the dialog
						// as they are; with one, removeDialog discards the dialog so the next
						// showDialog creates it anew.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PREPARING_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted runnable, after the dialog
							// has laid out its text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_PREPARING_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams look up stream data unless their uri equals lastBadHtml, in which
				// case only the basic info is shown.
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingTrackItem = item;
						LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new LiveStreamDialogListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ParsedResult.empty());
					return;
				}
				pendingTrackItem = item;
				MetadataTask.MetadataCallback listener = new MetadataTask.MetadataCallback() {
					@Override
					public void metadataTaskResults(MetadataResult metadataResult) {
						// The callback copies its results and posts the dialog work through the
						// handler, so the dialogs are changed on the handler's thread.
						final String title = metadataResult.getTitle(), artist = metadataResult.getArtist(), album = metadataResult.getAlbum(), year = metadataResult.getYear();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PREPARING_INFO);
									// An empty metadata title falls back to the playlist title.
									trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio327228/playlist_788986_688754_327228";
						// Example: folder "Audio327228/playlist_788986_688754_327228" and file
						// "track1.mp3" give
						// "Audio327228/playlist_788986_688754_327228/track1.mp3"; a null or empty
						// folder leaves the file name alone.
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, ParsedResult.empty());
								}
							});
						}
						return;
					}
				}
				FileMetadataTask uriTask = new FileMetadataTask(listener);
				infoTask = uriTask;
				uriTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after recreation without a fetch, the progress
			// dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PREPARING_INFO);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch and drops the service reference; unbinding and receiver
		// cleanup already happen in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshPlaylistView
				// can scroll back to it.
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.share:
				String str = "";
				// Sharing prefers the service's now-playing title and appends a stream's uri.
				// Without a service track, the text is built from this list's current item. Empty
				// text falls back to the app's display name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						str = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (str.length() > 0) {
							str += " ";
						}
						str += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						str = buildNowPlayingText(currentItem);
					}
				}
				if (str.length() == 0) {
					str = getString(R.string.listening_to, ColorUtils.getDisplayName(this, defaultColor));
				}
				Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
				txtIntent.setType("text/plain");
				txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, str);
				startActivity(txtIntent);
				consumed = true;
				break;
			default:
				break;
		}
		// Items not handled here go to the superclass, and its answer is returned.
		if (!consumed && !super.onOptionsItemSelected(item)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem restoreItem;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					restoreItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					restoreItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (restoreItem != null) {
					restoreItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatMenuItem = repeatSubMenu.findItem(menuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionRequestArg != -1)) {
					requestStoragePermission(permissionRequestCode, permissionRequestArg);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327228.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio327228_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio327228_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void updateControls() {
		// The seek bar is looked up again on every call. With the service on this list and holding
		// a track, its maximum is the duration, the title is replaced only when no title view is
		// cached or the title is empty or the placeholder, and the position updater is scheduled
		// while playing; otherwise everything resets to zero and no_track.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 means none is known and shows as 0:00; the duration uses
					// the same rule for the total time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					currentPosition = audioService.getDuration();
					if (currentPosition != -1) {
						setTotalTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player, and only when the service is on this
						// list; progress set by the code itself is ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refreshes the position once per second: each run reschedules itself after 1000 ms while the
	 * service is playing, so the chain stops on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int themeColor) {
		if (windowColor != -1) {
			toolbarColor = windowColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}
}
