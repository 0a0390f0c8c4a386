/*
 * Shows one playlist of audio tracks in a RecyclerView under a control bar (play, pause, previous,
 * next, seek bar, shuffle, repeat) and drives playback through a bound AudioService. The playlist
 * is either built at once from resource arrays or, when expandable, produced by
 * Audio367665_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds the player and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Between those points,
 * playerConnection and AudioServiceReceiver keep the activity's playlist, the service's playlist
 * and the on-screen controls in step. Each row's context menu can set a track as ringtone,
 * notification or alarm sound after a permission chain, share it, or open a track info dialog
 * filled by a background metadata task.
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

/**
 * Serves as the click listener for every control-bar button, and as the item-click and
 * context-menu listener that refreshAdapter hands to PlaylistAdapter.
 */
public class Audio367665
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached with the "material" key.
	 */
	private static AndromoActivity.ParentChecker sharedDefaults = new AndromoActivity.ParentChecker();

	/**
	 * Returned by getActivityTypeForAnalytics.
	 */
	static final String activityTypeForAnalytics = "Audio";

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to continue the sound-setting chain.
	 */
	private static final int REQUEST_CHANGE_CONFIGURATION = 50;

	/**
	 * These codes do two jobs: they are the type argument of requestSoundPermission and the
	 * request code of the storage permission request. onRequestPermissionsResult maps each one
	 * back to a RingtoneManager type.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;

	/**
	 * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog; they do not share a namespace with the permission codes above.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_METADATA_DIALOG = 3;

	/**
	 * Age limit handed to loadPlaylist: 86,400,000 ms, which is 24 hours. onCreate passes 0
	 * instead when track info state was restored, and onRestart always passes this value.
	 */
	private static final long MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Used as the path of every PlaylistExpander built here, and as the asset folder when no
	 * playlist is available to supply one.
	 */
	private static final String PLAYLIST_ID = "Audio367665/playlist_788986_688754_367665";

	private int swatchColor;
	private String statusText;
	/**
	 * Set by playerConnection on connect and cleared in onDestroy; nearly every control path
	 * checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. The context-menu download, cancel and delete actions call it
	 * directly when present, and otherwise send an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;

	/**
	 * The trackInfo fields are filled by fillShoutcastInfo, read by onPrepareDialog to populate
	 * the dialog, and saved and restored across recreation under matching keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched. Saved as "GettingTrackInfo" so a fetch in progress
	 * during recreation makes onCreate treat track info state as present.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo once results arrive.
	 */
	MetadataTask currentTask;
	/**
	 * Saved and restored under "LastBad7Html"; hasNewHtml compares a stream URL against it to
	 * decide whether to start a live-stream lookup.
	 */
	volatile String lastHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It decides whether onCreate loads, onRestart reloads, and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 if the service is
	 * free; onCreate sets it false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item; it is null until onCreateOptionsMenu runs and stays null when
	 * needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the menu; set only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open; OK, cancel and the save/restore path keep it in
	 * step.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. On connect it can be replaced by the service's own instance
	 * when the two match, so both then share one object.
	 */
	private Playlist playlist;
	private PendingOperation cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means unset; onCreate fills it from ColorUtils.getDefaultColor, and the share fallbacks
	 * use it for a display name.
	 */
	int accentColor = -1;
	/**
	 * pendingTrack holds the request type (1 to 3) and pendingType the track index, as
	 * requestSoundPermission stores them. They carry the choice across permission dialogs and the
	 * settings screen, and go back to -1 when the chain ends.
	 */
	private int pendingTrack = -1;
	private int pendingType = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints; applyThemeColors overwrites both before the indicators are drawn.
	 */
	private int normalColor = -536870913;
	private int activeColor = -536870913;
	/**
	 * onStart binds only when neither flag is set. onStop unbinds when either is set, so a bind
	 * still in flight is also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blinking time label; the blink runnable flips it on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so its posts run on that thread's looper, the UI
	 * thread. Dialog changes are posted through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch extra "AutoPlayTrack", or -1. It is consumed once, by whichever
	 * of the service connection or refreshAdapter sees both the playlist and the service first.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Reconciles the activity's playlist with the service's on every bind, then handles any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// audioService can still come out null here, and every use below checks for that.
			Audio367665.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio367665.this.serviceBound = true;
			Audio367665.this.refreshControls();

			// Restores the blinking time label when the app returns to a track that is paused on
			// this playlist.
			if( Audio367665.this.audioService != null && Audio367665.this.isPlayingThisPlaylist() && Audio367665.this.audioService.getState() == AudioService.PlaybackState.Paused )
				Audio367665.this.startBlinking();

			if( Audio367665.this.playlist != null && Audio367665.this.audioService != null )
			{
				Playlist servicePlaylist = Audio367665.this.audioService.getPlaylist();

				// A non-empty service playlist that matches ours is adopted, so the list shows the
				// service's live index and state. A non-empty one that does not match is left
				// alone, so another screen's playback keeps running. An empty or missing one is
				// replaced by ours.
				if( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if( Audio367665.this.playlist.matches( servicePlaylist ) )
					{
						Audio367665.this.playlist = servicePlaylist;
						// startIndex 0 and auto-play off keep the service from starting playback
						// just because it received a playlist.
						Audio367665.this.audioService.startIndex = 0;
						Audio367665.this.audioService.setAutoPlay( false );

						PlaylistAdapter adapter = (PlaylistAdapter) Audio367665.this.recyclerView.getAdapter();

						if( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}
				else
				{
					Audio367665.this.audioService.setPlaylist( Audio367665.this.playlist );
					Audio367665.this.audioService.startIndex = 0;
					Audio367665.this.audioService.setAutoPlay( false );
				}

				// An explicit AutoPlayTrack index takes precedence over plain auto-play of track
				// 0. Both are cleared so a later reconnect does not play again.
				// Playback starts only while the service is stopped or paused on another playlist.
				boolean canStart = Audio367665.this.audioService.isStopped() || Audio367665.this.audioService.isPaused() && !Audio367665.this.playlist.matches( Audio367665.this.audioService.getPlaylist() );
				// Example: launched with AutoPlayTrack 3 while the service is paused on this same
				// playlist. canStart is false, so nothing plays, but the index still drops to -1.
				if( Audio367665.this.autoPlayIndex >= 0 )
				{
					if( canStart )
						Audio367665.this.playTrackAt( Audio367665.this.autoPlayIndex );
					Audio367665.this.autoPlayIndex = -1;
					Audio367665.this.autoPlayPending = false;
				}
				else if( Audio367665.this.autoPlayPending )
				{
					if( canStart )
						Audio367665.this.playTrackAt( 0 );
					Audio367665.this.autoPlayPending = false;
				}
			}

			// Runs after the reconciliation so the icons reflect the stored modes now that the
			// playlist and service are known.
			Audio367665.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the bound flag changes; audioService keeps its last value.
			Audio367665.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// Like the player connection, this reaches the service through the binder's
			// serviceReference.
			Audio367665.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio367665.this.cacheBound = true;
			// Selects the cache data file and preloads this screen's own cache file as soon as the
			// cache service is reachable.
			Audio367665.this.audioCacheService.setActiveFile( "audio_cache.dat" );
			Audio367665.this.audioCacheService.preload( "Audio367665_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			Audio367665.this.cacheBound = false;
			// The observer belongs to the dropped connection, so it is released along with it.
			Audio367665.this.cacheObserver = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick writes the current phase and then flips it. blinkVisible starts false, so
			// the first tick hides the label, the second shows it, and so on until resetTrackBlink
			// stops the timer and forces it visible.
			if( Audio367665.this.currentTimeView != null )
			{
				if( Audio367665.this.blinkVisible )
					Audio367665.this.currentTimeView.setVisibility( View.VISIBLE );
				else
					Audio367665.this.currentTimeView.setVisibility( View.INVISIBLE );

				Audio367665.this.blinkVisible = !Audio367665.this.blinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and current-time label in step with the service. It reposts itself every
	 * 1000 ms while the service reports playing and stops on the first tick that finds it not
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if( Audio367665.this.audioService != null && Audio367665.this.seekBar != null )
			{
				int progress = Audio367665.this.audioService.getPosition();

				// A position of -1 means none is known; the label then reads "0:00" instead of a
				// formatted time.
				if( progress != -1 )
				{
					Audio367665.this.seekBar.setProgress( progress );
					Audio367665.this.setCurrentTimeText( TimeFormatter.format( progress ) );
				}
				else
				{
					Audio367665.this.seekBar.setProgress( progress );
					Audio367665.this.setCurrentTimeText( "0:00" );
				}

				if( Audio367665.this.audioService.isPlaying() )
					Audio367665.this.seekBar.postDelayed( Audio367665.this.progressUpdater, 1000L );
			}
		}
	};

	/**
	 * Looks the view up lazily and keeps it. onStop drops some of these cached views, and a layout
	 * without the view is tolerated silently.
	 */
	private void setCurrentTimeText( String text )
	{
		if( this.currentTimeView == null )
			this.currentTimeView = (TextView) this.findViewById( R.id.time_current );

		if( this.currentTimeView != null )
			this.currentTimeView.setText( text );
	}

	private void setTotalTimeText( String text )
	{
		if( this.totalTimeView == null )
			this.totalTimeView = (TextView) this.findViewById( R.id.time_total );

		if( this.totalTimeView != null )
			this.totalTimeView.setText( text );
	}

	/**
	 * statusText is stored even when the view is missing, because refreshControls, the state
	 * receiver and onSaveInstanceState compare or persist it.
	 */
	private void setTrackTitle( String text )
	{
		this.statusText = text;

		if( this.trackTitleView == null )
			this.trackTitleView = (TextView) this.findViewById( R.id.track_title );

		if( this.trackTitleView != null )
			this.trackTitleView.setText( text );
	}

	/**
	 * Builds the share text for one item. A non-empty title gets a bracketed suffix of whichever
	 * of artist, album and year exist, then the URI when it is shareable. With no title the URI
	 * alone is used, and a null item gives an empty label. The result is always wrapped in the
	 * listening_to string.
	 */
	private String formatTrackLabel( AudioItem item )
	{
		String trackLabel = "";

		if( item != null )
		{
			String title = item.title;

			if( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", artist "A", no album, year "1999" becomes "Song (A,
				// 1999)"; title "Song" with only album "B" becomes "Song (B)".
				if( hasArtist || hasAlbum || hasYear )
				{
					title += " (";

					if( hasArtist )
					{
						title += artist;

						if( hasAlbum )
							title += ", " + album;

						if( hasYear )
							title += ", " + year;
					}
					else
					{
						if( hasAlbum )
						{
							title += album;

							if( hasYear )
								title += ", " + year;
						}
						else if( hasYear )
						{
							title += year;
						}
					}

					title += ")";
				}

				if( item.hasShareableUri() )
					trackLabel = title + ( title.length() > 0 ? " " : "" ) + item.uri;
				else
					trackLabel = title;
			}
			else
			{
				if( item.uri != null && item.uri.length() > 0 )
					trackLabel = item.uri;
			}
		}

		return this.getString( R.string.listening_to, trackLabel );
	}

	/**
	 * SEQUENTIAL and any other mode reset the shuffle icon and tint it activeColor, the variant
	 * applyThemeColors derives through getInactiveColor. SHUFFLE keeps the icon and tints it
	 * normalColor, so the full colour marks shuffle as on.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton indicator = (ImageButton) this.findViewById( R.id.indicator_shuffle );

		if( indicator == null )
			return;

		switch( mode )
		{
			case SEQUENTIAL:
				indicator.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
				break;

			case SHUFFLE :
				indicator.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
				break;

			default:
				indicator.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeColor. ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS to the plain one, both in normalColor. In the ALL_TRACKS case the second
	 * setColorFilter call replaces the first, so the icon ends up normalColor.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView indicator = (ImageView) this.findViewById( R.id.indicator_repeat );

		if( indicator == null )
			return;

		switch( mode )
		{
			case OFF:
				indicator.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
				break;

			case ONE_TRACK:
				indicator.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				indicator.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
				indicator.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );
				break;

			default:
				indicator.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Exactly one of play and pause is shown. Pause shows only when the caller says the player
	 * runs and the service's playlist is this one. Example: the service plays another screen's
	 * list, running is true, and the play button is still shown.
	 */
	private void updatePlayPauseButtons( boolean running )
	{
		boolean playing = running && this.isPlayingThisPlaylist();

		if( this.playButton == null )
			this.playButton = (ImageButton) this.findViewById( R.id.play );

		if( this.playButton != null )
		{
			if( playing )
				this.playButton.setVisibility( ImageButton.GONE );
			else
				this.playButton.setVisibility( ImageButton.VISIBLE );
		}

		if( this.pauseButton == null )
			this.pauseButton = (ImageButton) this.findViewById( R.id.pause );

		if( this.pauseButton != null )
		{
			if( playing )
				this.pauseButton.setVisibility( ImageButton.VISIBLE );
			else
				this.pauseButton.setVisibility( ImageButton.GONE );
		}
	}

	/**
	 * Passing -1 derives normalColor from the toolbar theme's primary text colour; otherwise the
	 * given colour is used. If the toolbar theme does not resolve, normalColor keeps its previous
	 * value. activeColor starts equal to normalColor and becomes the inactive variant when the
	 * theme resolves. Buttons and labels get normalColor, while the shuffle and repeat indicators
	 * get activeColor.
	 */
	private void applyThemeColors( int color )
	{
		if( color == -1 )
		{
			int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

			if( themeResId != 0 )
				this.normalColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.resolveTheme( this, themeResId ) );
		}
		else
		{
			this.normalColor = color;
		}

		this.activeColor = this.normalColor;

		int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

		if( themeResId != 0 )
			this.activeColor = ThemeUtils.getInactiveColor( ThemeUtils.resolveTheme( this, themeResId ), this.normalColor );

		ImageView playImage = (ImageView) this.findViewById( R.id.play );

		if( playImage != null )
			playImage.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseImage = (ImageView) this.findViewById( R.id.pause );

		if( pauseImage != null )
			pauseImage.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		TextView titleView = (TextView) this.findViewById( R.id.track_title );

		if( titleView != null )
			titleView.setTextColor( this.normalColor );

		TextView timeCurrentView = (TextView) this.findViewById( R.id.time_current );

		if( timeCurrentView != null )
			timeCurrentView.setTextColor( this.normalColor );

		ImageView prevImage = (ImageView) this.findViewById( R.id.prev );

		if( prevImage != null )
			prevImage.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		ImageView nextImage = (ImageView) this.findViewById( R.id.next );

		if( nextImage != null )
			nextImage.setColorFilter( this.normalColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffleImage = (ImageView) this.findViewById( R.id.indicator_shuffle );

		if( shuffleImage != null )
			shuffleImage.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatImage = (ImageView) this.findViewById( R.id.indicator_repeat );

		if( repeatImage != null )
			repeatImage.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		TextView timeTotalView = (TextView) this.findViewById( R.id.time_total );

		if( timeTotalView != null )
			timeTotalView.setTextColor( this.normalColor );
	}

	/**
	 * Marks the index as current, then takes the item from the adapter, so with no adapter or an
	 * out-of-range row nothing starts. The whole playlist goes to the service and a play intent
	 * with TRACK_INDEX is started. Without a service, only the playlist index moves.
	 */
	private void playTrackAt( int trackIndex )
	{
		if( this.playlist != null )
			this.playlist.setCurrentIndex( trackIndex );

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;

		if( item == null )
			return;

		if( this.audioService != null )
		{
			this.audioService.setPlaylist( this.playlist );
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay( false );

			Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
			intent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex );

			this.startService( intent );
			// Dropping the cached title view makes the next refreshControls treat the title as
			// stale and reload it from the service's now-playing text.
			this.trackTitleView = null;

			// Binds here too, so a play request made before onStart's bind completes still ends in
			// a connected service.
			if( !this.serviceBound )
			{
				this.bindRequested = true;
				this.bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				this.refreshControls();
			}
		}
	}

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView's "no position" value of -1, are ignored.
		if( position < 0 )
			return;

		this.playTrackAt( position );

		Audio367665.analyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio367665.sharedDefaults.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Flags that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The request code is the sound type that requestSoundPermission used. pendingType holds the
	 * track index stored with it. The pending pair is cleared whatever the outcome, even for codes
	 * handled by super.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch( requestCode )
		{
			case REQUEST_PERMISSION_RINGTONE:

				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					this.setAsSound( this.pendingType, RingtoneManager.TYPE_RINGTONE );

				break;

			case REQUEST_PERMISSION_NOTIFICATION_SOUND:

				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					this.setAsSound( this.pendingType, RingtoneManager.TYPE_NOTIFICATION );

				break;

			case REQUEST_PERMISSION_ALARM:

				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					this.setAsSound( this.pendingType, RingtoneManager.TYPE_ALARM );

				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

		this.pendingTrack = -1;
		this.pendingType = -1;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView( R.layout.audio_main );
	}

	/**
	 * Stores type in pendingTrack and index in pendingType, then makes sure external storage is
	 * writable. If permission is missing, a rationale dialog or a direct request follows, and the
	 * result comes back to onRequestPermissionsResult. If it is granted, the sound is set at once.
	 * A type outside 1 to 3 with permission granted sets nothing and only clears the pending pair.
	 */
	private void requestSoundPermission( int type, int trackIndex )
	{
		this.pendingTrack = type;
		this.pendingType = trackIndex;

		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				this.showConfirmDialog(
					this.getString( R.string.file_save_permission_request ),

					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int which )
						{
							switch( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
									// The request code is read from pendingTrack here because the
									// dialog fires later, when only the stored values remain.
									ActivityCompat.requestPermissions( Audio367665.this, permissions, Audio367665.this.pendingTrack );
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									Audio367665.this.pendingTrack = -1;
									Audio367665.this.pendingType = -1;
									break;

								default:
									Audio367665.this.pendingTrack = -1;
									Audio367665.this.pendingType = -1;
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							Audio367665.this.pendingTrack = -1;
							Audio367665.this.pendingType = -1;
						}
					}
				);
			}
			else
			{
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions( Audio367665.this, permissions, type );
			}
		}
		else
		{
			switch( type )
			{
				case REQUEST_PERMISSION_RINGTONE:
					this.setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case REQUEST_PERMISSION_NOTIFICATION_SOUND:
					this.setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case REQUEST_PERMISSION_ALARM:
					this.setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
			}

			this.pendingTrack = -1;
			this.pendingType = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives. Back
	 * or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog( String confirmText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( confirmText )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener );

		builder.create().show();
	}

	/**
	 * Asks the user to open the system screen where this package may be allowed to modify
	 * settings. The pending pair is kept so onActivityResult can continue with
	 * requestSoundPermission when the user returns.
	 */
	private void requestWriteSettingsPermission( int type, int trackIndex )
	{
		this.pendingTrack = type;
		this.pendingType = trackIndex;

		this.showConfirmDialog(
		    this.getString( R.string.write_settings_permission_request ),

		    new DialogInterface.OnClickListener() {
	            @Override
	            public final void onClick( DialogInterface dialog, int which ) {
	                switch( which )
	                {
	                    case DialogInterface.BUTTON_POSITIVE:
	                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.melrovo.sholawatremik.albumremikterpoular" ) );
							Audio367665.this.startActivityForResult( intent, REQUEST_CHANGE_CONFIGURATION );
	                        break;

	                    case DialogInterface.BUTTON_NEGATIVE:
	                        Audio367665.this.pendingTrack = -1;
	                        Audio367665.this.pendingType = -1;
	                        break;

	                    default:
	                        Audio367665.this.pendingTrack = -1;
	                        Audio367665.this.pendingType = -1;
	                }
	            }
	        },

	        new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public final void onCancel( DialogInterface dialog )
	            {
	                Audio367665.this.pendingTrack = -1;
	                Audio367665.this.pendingType = -1;
	            }
	        }
		);
	}

	/**
	 * Shows the progress spinner in the refresh action. If the menu is not built yet, it records
	 * the request so onCreateOptionsMenu applies it.
	 */
	private void showRefreshItem()
	{
		if( this.refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( this.refreshItem, R.layout.refresh_action_view );
			this.progressWhenReady = false;
		}
		else
		{
			this.progressWhenReady = true;
		}
	}

	/**
	 * Also clears any recorded request, so a menu built later does not show a stale spinner.
	 */
	private void hideRefreshItem()
	{
		if( this.refreshItem != null )
			android.support.v4.view.MenuItemCompat.setActionView( this.refreshItem, null );

		this.progressWhenReady = false;
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise it checks that the
	 * file exists at the path the cache service reports.
	 */
	private boolean isCachedFilePresent( String fileName )
	{
		return this.audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File( this.audioCacheService.getFilePath( fileName ) ).exists();
	}

	/**
	 * Installs newPlaylist in the service. When the service holds a different playlist object, the
	 * new one must match it, or the service is left untouched. The current index is carried over,
	 * and the player state is copied. A service with no playlist receives the new one directly.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if( this.audioService == null || newPlaylist == null )
			return;

		Playlist servicePlaylist = this.audioService.getPlaylist();

		if( servicePlaylist != null )
		{
			Playlist.prepare();

			if( !servicePlaylist.isSameObject( this.playlist ) )
			{
				if( !servicePlaylist.matches( newPlaylist ) )
					return;

				// The old index is reused only while it still points at the item the service is
				// playing. Otherwise the item is searched in the new list, first as an item and
				// then by its URI. Example: the old index 4 no longer holds the playing track and
				// its URI sits at 6 in the new list, so 6 becomes current. When nothing is found,
				// the new list's current index is left as is.
				int index = servicePlaylist.getCurrentIndex();

				// Find the track the service is playing in the new playlist
				if( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), this.audioService.getCurrentItem() ) )
				{
					AudioItem currentItem = this.audioService.getCurrentItem();

					if( currentItem != null )
					{
						index = newPlaylist.indexOf( currentItem );

						if( index == -1 )
							index = newPlaylist.indexOf( currentItem.uri );
					}
					else
					{
						index = -1;
					}
				}

				if( newPlaylist.isValidIndex( index ) )
					newPlaylist.setCurrentIndex( index );
			}

			newPlaylist.playerState = this.audioService.getState();
		}

		this.audioService.setPlaylist( newPlaylist );
		this.audioService.startIndex = 0;
	}

	/**
	 * Finds the seek bar if needed and puts both it and the time label back to zero.
	 */
	private void resetProgress()
	{
		if( this.seekBar == null )
			this.seekBar = (SeekBar) this.findViewById( R.id.seekbar );

		if( this.seekBar != null )
			this.seekBar.setProgress( 0 );

		this.setCurrentTimeText( "0:00" );
	}

	private void startBlinking()
	{
		if( this.blinkTimer != null )
			this.blinkTimer.start();
	}

	private void updateModeIndicators()
	{
		this.updateShuffleIndicator( this.getShuffleMode() );
		this.updateRepeatIndicator( this.getRepeatMode() );
	}

	/**
	 * Checks the cache service's records for this playlist against the files on storage, off the
	 * UI thread. The activity field must be assigned before execute, because doInBackground reads
	 * it. The Boolean result tells onPostExecute whether any record changed.
	 */
	final class CacheSyncTask
		extends AsyncTask
		<Object, Object, Boolean>
	{
		Audio367665 activity;

		@Override
		protected final Boolean doInBackground( Object[] params )
		{
			boolean cacheEnabled;
			int index;
			int count;
			String audioUrl;
			boolean matchesService;
			CacheItem cacheItem;
			boolean dataChanged = false;

			if( this.activity.playlist != null && this.activity.audioCacheService != null )
			{
				cacheEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Without a player service, only the file check runs. A cached item whose storage
				// is unavailable or whose file is missing loses its flag. A DOWNLOADED item
				// without the flag gains it if the file exists, and is reset to NONE if not.
				if( this.activity.audioService == null )
				{
					count = this.activity.playlist.size();

					// Both loops test isCancelled on every item, so onStop's cancel ends the pass
					// early.
					for( index = 0; index < count && !this.isCancelled(); index++ )
					{
						AudioItem item = this.activity.playlist.getItem( index );

						if( item != null )
						{
							audioUrl = item.uri;

							if( this.activity.audioCacheService.hasItem( audioUrl ) )
							{
								cacheItem = this.activity.audioCacheService.getCacheItem( audioUrl );

								if( cacheItem.cached )
								{
									if( !cacheEnabled || !this.activity.isCachedFilePresent( cacheItem.fileName ) )
									{
										this.activity.audioCacheService.setItemFlag( audioUrl, false );
										dataChanged = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if( cacheEnabled && this.activity.isCachedFilePresent( cacheItem.fileName ) )
										this.activity.audioCacheService.setItemFlag( audioUrl, true );
									else
										this.activity.audioCacheService.setItemState( audioUrl, CacheItem.CacheState.NONE );

									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// mediaItem is only meaningful when the service plays this playlist; every use
					// of matchesService below is paired with mediaPlaying.
					boolean mediaPlaying = this.activity.playlist.matches( this.activity.audioService.getPlaylist() );
					AudioItem mediaItem = mediaPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					count = this.activity.playlist.size();

					for( index = 0; index < count && !this.isCancelled(); index++ )
					{
						AudioItem item = this.activity.playlist.getItem( index );

						if( item != null )
						{
							audioUrl = item.uri;
							matchesService = item.isSameAs( mediaItem );

							if( this.activity.audioCacheService.hasItem( audioUrl ) )
							{
								cacheItem = this.activity.audioCacheService.getCacheItem( audioUrl );

								if( cacheItem.cached )
								{
									if( !cacheEnabled || !this.activity.isCachedFilePresent( cacheItem.fileName ) )
									{
										this.activity.audioCacheService.setItemFlag( audioUrl, false );
										dataChanged = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if( cacheEnabled && this.activity.isCachedFilePresent( cacheItem.fileName ) )
										this.activity.audioCacheService.setItemFlag( audioUrl, true );
									else
										this.activity.audioCacheService.setItemState( audioUrl, CacheItem.CacheState.NONE );

									dataChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Beyond the file check, this pass queues auto-downloads for
								// downloadable non-live items. It marks a PLAYING or STREAMING
								// item as STOPPED once the service no longer plays it, and stamps
								// the played item as PLAYING, STREAMING or PAUSED.
								if( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
								{
									if( item.isDownloadable() && !item.type.isLiveStream() )
										this.activity.audioCacheService.enqueueDownload( item.uri );
								}
								else if( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
								{
									if( !mediaPlaying || !matchesService )
									{
										this.activity.audioCacheService.setItemState( audioUrl, CacheItem.CacheState.STOPPED );
										dataChanged = true;
									}
								}
							}

							if( mediaPlaying && matchesService )
							{
								if( this.activity.audioService.isPlaying() )
								{
									this.activity.audioCacheService.setItemState( audioUrl, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
									dataChanged = true;
								}
								else if( this.activity.audioService.isPaused() )
								{
									this.activity.audioCacheService.setItemState( audioUrl, CacheItem.CacheState.PAUSED );
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			else if( this.activity.playlist != null )
			{
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return new Boolean( dataChanged );
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * A cancelled task leaves the list alone, and a pass that changed nothing skips the
		 * redraw.
		 */
		@Override
		protected final void onPostExecute( Boolean dataChanged )
		{
			if( !this.isCancelled() )
			{
				if( dataChanged.booleanValue() && this.activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself goes through the static
	 * setSharedPlaylist slot before the service is started.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.SAVE", null, this, Audio367665_PlaylistManager.class );
		saveIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio367665_playlist.json" );

		Audio367665_PlaylistManager.setSharedPlaylist( this.playlist );
		this.startService( saveIntent );
	}

	/**
	 * PlaylistManagerReceiver handles the outcome: a loaded playlist replaces the current one, and
	 * PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent loadIntent = new Intent( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.LOAD", null, this, Audio367665_PlaylistManager.class );
		loadIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio367665_playlist.json" );
		loadIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

		this.startService( loadIntent );
	}

	/**
	 * Publishes a fresh expander playlist carrying the current modes. It passes the resource array
	 * ids for files, titles, descriptions and types, and asks the manager to save after expanding.
	 * The refresh spinner stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio367665_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

		expander.path = PLAYLIST_ID;
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();

		Audio367665_PlaylistManager.setSharedPlaylist( expander.build() );
		expandIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio367665_track_files );
		expandIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio367665_track_titles );
		expandIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio367665_track_descriptions );
		expandIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio367665_track_types );
		expandIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio367665_playlist.json" );
		expandIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		this.startService( expandIntent );
		this.showRefreshItem();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap the playlist. Then the list scrolls to the "listIndex" row saved by
	 * savePlaybackState, and any pending auto-play runs once the service is known. With no service
	 * yet, auto-play waits for playerConnection.
	 */
	private void refreshAdapter()
	{
		if( this.recyclerView == null )
			return;

		if( this.recyclerView.getAdapter() == null )
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				this.playlist,
				R.layout.audio_list_row_audio367665
			);

			this.recyclerView.setAdapter( adapter );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

			if( adapter != null )
				adapter.setPlaylist( this.playlist );
		}

		SharedPreferences preferences = this.getPreferences( 0 );

		if( preferences != null )
		{
			int listIndex = preferences.getInt( "listIndex", 0 );

			if( this.layoutManager != null )
				this.layoutManager.scrollToPosition( listIndex );
		}

		if( this.playlist != null && this.audioService != null )
		{
			if( this.autoPlayIndex >= 0 )
			{
				boolean samePlaylist = this.playlist.matches( this.audioService.getPlaylist() );

				// Same rule as the service connection: start only while the service is stopped, or
				// paused on a different playlist.
				if( this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist )
					this.playTrackAt( this.autoPlayIndex );

				this.autoPlayIndex = -1;
			}
			else if( this.autoPlayPending )
			{
				boolean samePlaylist = this.playlist.matches( this.audioService.getPlaylist() );

				if( this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist )
					this.playTrackAt( 0 );
			}
			else
			{
				return;
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while list position and playback state go
	 * to getPreferences in savePlaybackState.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences( "com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * valueOf either returns a constant or throws on an unknown stored name, so the fallbacks
	 * below apply only when preferences is null. With no stored value, the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = this.getPrefs();

		if( preferences != null )
			shuffleMode = Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );

		if( shuffleMode == null )
		{
			if( this.playlist != null )
				return this.playlist.shuffleMode;

			if( this.audioService != null )
				return this.audioService.getShuffleMode();

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when the mode is SHUFFLE. The service's list is skipped when it already has the same order
	 * as the activity's freshly shuffled one, which includes the case where both are one object.
	 * The mode is then stored with a synchronous commit, and the toast is shown when text is
	 * given.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText )
	{
		if( this.playlist != null )
		{
			this.playlist.shuffleMode = shuffleMode;

			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				this.playlist.shuffle();
		}

		Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;

		if( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;

			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if( this.playlist == null || !playlist.hasSameOrder( this.playlist ) )
					playlist.shuffle();
			}
		}

		this.updateShuffleIndicator( shuffleMode );

		SharedPreferences preferences = this.getPrefs();

		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();

			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if( toastText != null && toastText.length() > 0 )
			this.showToast( toastText );
	}

	/**
	 * Same lookup as getShuffleMode: the stored name, defaulting to OFF, with the fallbacks
	 * reached only when preferences is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = this.getPrefs();

		if( preferences != null )
			repeatMode = Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );

		if( repeatMode == null )
		{
			if( this.playlist != null )
				return this.playlist.repeatMode;

			if( this.audioService != null )
				return this.audioService.getRepeatMode();

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
	 * playlist; the choice is persisted the same way.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
	{
		if( this.audioService != null )
			this.audioService.setRepeatMode( repeatMode );

		if( this.playlist != null )
			this.playlist.repeatMode = repeatMode;

		this.updateRepeatIndicator( repeatMode );

		SharedPreferences preferences = this.getPrefs();

		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();

			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if( toastText != null && toastText.length() > 0 )
			this.showToast( toastText );
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, along with the
	 * playlist's player state and current index. Nothing is written before the layout manager
	 * exists. onPause calls it, and so does the refresh action before expanding.
	 */
	private void savePlaybackState()
	{
		if( this.layoutManager != null )
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if( listIndex == -1 )
				listIndex = 0;

			SharedPreferences preferences = this.getPreferences( 0 );

			if( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();

				if( editor != null )
				{
					editor.putInt( "listIndex", listIndex );

					if( this.playlist != null )
					{
						editor.putString( "playerState", this.playlist.playerState.name() );
						editor.putInt( "currentTrack", this.playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebuilds the control bar from the service. When this playlist is not the one being played,
	 * the seek bar is disabled, times and title reset, and the list redrawn. Otherwise max,
	 * position and times come from the service, and the progress updater is scheduled while
	 * playing. The seek listener is reinstalled each time.
	 */
	private void refreshControls()
	{
		this.seekBar = (SeekBar) this.findViewById( R.id.seekbar );

		if( this.seekBar == null )
			return;

		if( this.audioService == null || !this.isPlayingThisPlaylist() )
		{
			this.seekBar.setEnabled( false );
			this.seekBar.setProgress( 0 );
			this.updatePlayPauseButtons( false );
			this.setCurrentTimeText( "0:00" );
			this.setTotalTimeText( "0:00" );
			this.setTrackTitle( this.getString( R.string.no_track ) );
			this.resetTrackBlink();

			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

			if( adapter != null )
				adapter.notifyDataSetChanged();

			return;
		}

		this.seekBar.setEnabled( true );

		if( this.audioService.hasTrack() )
		{
			this.seekBar.setMax( this.audioService.getDuration() );

			// The title is replaced only when it is missing or shows no_track. This keeps error
			// messages or broadcast text set in the meantime.
			if( this.trackTitleView == null || this.statusText == null || this.statusText.equals( this.getString( R.string.no_track ) ) )
				this.setTrackTitle( this.audioService.getNowPlayingText() );

			int progress = this.audioService.getPosition();

			if( progress != -1 )
			{
				this.seekBar.setProgress( progress );
				this.setCurrentTimeText( TimeFormatter.format( progress ) );
			}
			else
			{
				this.seekBar.setProgress( 0 );
				this.setCurrentTimeText( "0:00" );
			}

			int totalTime = this.audioService.getDuration();

			if( totalTime != -1 )
				this.setTotalTimeText( TimeFormatter.format( totalTime ) );
			else
				this.setTotalTimeText( "0:00" );

			if( this.audioService.isPlaying() )
				this.seekBar.postDelayed( this.progressUpdater, 1000L );
		}
		else
		{
			this.seekBar.setProgress( 0 );
		}

		this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				// Only user drags seek, and only while this playlist is playing. The label follows
				// the thumb either way.
				if( fromUser && Audio367665.this.audioService != null )
				{
					if( Audio367665.this.isPlayingThisPlaylist() )
						Audio367665.this.audioService.seekTo( progress );

					Audio367665.this.setCurrentTimeText( TimeFormatter.format( progress ) );
				}
			}

			@Override
			public final void onStartTrackingTouch( SeekBar seekBar )
			{

			}

			@Override
			public final void onStopTrackingTouch( SeekBar seekBar )
			{

			}
		});

		this.updatePlayPauseButtons( this.audioService.isPlaying() );
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; setAsSound only ever passes
	 * one of those.
	 */
	private String getSoundTypeName( int type )
	{
		switch( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString( R.string.ringtone );

			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString( R.string.notification_sound );

			case RingtoneManager.TYPE_ALARM:
				return this.getString( R.string.alarm_sound );

			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-live track, and
	 * telephony for ringtones. Each failure ends with a long toast. When all pass, the item, the
	 * playlist folder and the type go to SetRingtoneService, whose RINGTONE_SET and ERROR
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsSound( int trackIndex, int type )
	{
		String externalStorageState = Environment.getExternalStorageState();

		if( !Environment.MEDIA_MOUNTED.equals( externalStorageState ) )
		{
			String message = this.getString( R.string.unable_to_set_no_external_storage, this.getSoundTypeName( type ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		if( this.playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = this.playlist.isValidIndex( trackIndex ) ? this.playlist.getItem( trackIndex ) : null;

		if( item == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if( item.type.isLiveStream() )
		{
			String message = this.getString( R.string.unable_to_set_live_stream, this.getSoundTypeName( type ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		if( !this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}

		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", item );
		intent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
		intent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", type );

		this.startService( intent );
	}

	/**
	 * Acts only once the time label has been looked up, and always leaves it visible.
	 */
	private void resetTrackBlink()
	{
		if( this.blinkTimer != null && this.currentTimeView != null )
		{
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Inflates the control bar before wiring the buttons, so the lookups find them, then sets up
	 * the list and restores saved state. It then obtains the playlist: loaded through the manager
	 * when expandable, or built synchronously from resource arrays. If the manager is already
	 * loading, no second load is started.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		this.broadcastManager = LocalBroadcastManager.getInstance( this );
		this.setToolbarTitle( R.string.Audio367665_activity_title );

		ViewStub controlsStub = (ViewStub) this.findViewById( R.id.music_controls );

		if( controlsStub != null )
		{
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( View.NO_ID );

			if( controlsStub.inflate() == null )
				controlsStub.setVisibility( View.GONE );
		}

		if( this.playButton == null )
			this.playButton = (ImageButton) this.findViewById( R.id.play );

		if( this.playButton != null )
			this.playButton.setOnClickListener( this );

		if( this.pauseButton == null )
			this.pauseButton = (ImageButton) this.findViewById( R.id.pause );

		if( this.pauseButton != null )
			this.pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton) this.findViewById( R.id.prev );

		if( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) this.findViewById( R.id.next );

		if( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) this.findViewById( R.id.indicator_shuffle );

		if( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) this.findViewById( R.id.indicator_repeat );

		if( repeatButton != null )
			repeatButton.setOnClickListener( this );

		this.recyclerView = (RecyclerView) this.findViewById( R.id.recycler );
		this.recyclerView.setHasFixedSize( true );
		this.layoutManager = new LinearLayoutManager( this );
		this.recyclerView.setLayoutManager( this.layoutManager );

		if( this.accentColor == -1 )
			this.accentColor = ColorUtils.getDefaultColor( this );

		boolean hasTrackInfoState;

		if( savedInstanceState != null )
		{
			// A pending metadata fetch counts as track info state even when the dialog itself was
			// not showing.
			hasTrackInfoState = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = hasTrackInfoState;
			this.lastHtml = savedInstanceState.getString( "LastBad7Html" );
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );

			if( this.pendingItem != null )
				hasTrackInfoState = true;

			this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			this.statusText = savedInstanceState.getString( "StatusText" );

			if( this.statusText != null )
				this.setTrackTitle( this.statusText );

			this.progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			this.needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			hasTrackInfoState = false;
		}

		Intent intent = this.getIntent();

		if( intent != null && savedInstanceState == null )
		{
			// Read only on a fresh launch, so recreation after rotation does not auto-play again.
			this.autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		this.autoPlayPending = false;

		if( !Audio367665_PlaylistManager.isLoading( this ) )
		{
			this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio367665_track_types, R.array.Audio367665_track_files );

			if( this.playlistExpandable )
			{
				this.needRefresh = true;
				// With track info state restored, the load is asked with age 0 instead of the
				// 24-hour limit.
				this.loadPlaylist( !this.showingTrackInfo && !hasTrackInfoState ? MAX_AGE_MILLISECS : 0L );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = PLAYLIST_ID;

				Playlist.PlaylistExpander loaded = expander.fromResources(
					this,
					R.array.Audio367665_track_files,
					R.array.Audio367665_track_titles,
					R.array.Audio367665_track_descriptions,
					R.array.Audio367665_track_types
				);

				loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.className = this.getClass().getName();

				this.playlist = loaded.build();
				this.refreshAdapter();
			}
		}
		else
		{
			// On a fresh start with a load already under way, the flags are recomputed; after
			// recreation they come from the saved bundle instead.
			if( savedInstanceState == null )
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio367665_track_types, R.array.Audio367665_track_files );

			if( Audio367665_PlaylistManager.isExpanding( this ) )
				this.showRefreshItem();
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadContentAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager) this.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();

		if( display != null )
			this.displayRotation = display.getRotation();

		// First pass with theme-derived colours; onToolbarSwatchReady repeats it with the accent
		// colour once the toolbar swatch is known.
		this.applyThemeColors( -1 );
	}

	/**
	 * Share is pinned as an always-visible action or removed. The refresh item is kept only when
	 * needRefresh is set, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if( this.shareMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );

			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if( this.needRefresh )
		{
			this.refreshItem = menu.findItem( R.id.refresh );

			if( this.progressWhenReady )
				this.showRefreshItem();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState( outState );

		if( this.pendingItem != null )
			outState.putParcelable( "GettingTrackInfo", this.pendingItem );

		outState.putString( "LastBad7Html", this.lastHtml );
		outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );

		// The scroll offset is captured only while the dialog is open and its view exists;
		// otherwise the last stored value is written with the other fields.
		if( this.showingTrackInfo && this.trackInfoView != null )
		{
			View scrollView = this.trackInfoView.findViewById( R.id.scrollview );

			if( scrollView != null )
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", this.trackInfoTitle );
		outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		outState.putString( "TrackInfoArtist", this.trackInfoArtist );
		outState.putString( "TrackInfoYear", this.trackInfoYear );
		outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", this.trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", this.progressWhenReady );
		outState.putBoolean( "NeedRefreshAction", this.needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );

		outState.putString( "StatusText", this.statusText );
	}

	/**
	 * For the track info dialog, each section is filled from the trackInfo fields, and its
	 * heading, rule and text are hidden when empty. For the progress dialog, the right metadata
	 * task for pendingItem is started. Its callback ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		if( id == TRACK_INFO_DIALOG )
		{
			if( this.showingTrackInfo && this.trackInfoView != null )
			{
				String titleText;

				TextView textView;
				View textHeading;
				View textLine;

				textView = (TextView) this.trackInfoView.findViewById( R.id.title_text );

				if( textView != null )
				{
					if( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 )
						titleText = this.trackInfoTitle;
					else
						titleText = this.getString( R.string.track_has_no_title );

					textView.setText( titleText );
				}

				textHeading = this.trackInfoView.findViewById( R.id.artist_heading );
				textLine = this.trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView) this.trackInfoView.findViewById( R.id.artist_text );

				if( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 )
				{
					if( textHeading != null )
						textHeading.setVisibility( View.VISIBLE );

					if( textLine != null )
						textLine.setVisibility( View.VISIBLE );

					if( textView != null )
					{
						textView.setText( this.trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( textHeading != null )
						textHeading.setVisibility( View.GONE );

					if( textLine != null )
						textLine.setVisibility( View.GONE );

					if( textView != null )
						textView.setVisibility( View.GONE );
				}

				textHeading = this.trackInfoView.findViewById( R.id.album_heading );
				textLine = this.trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) this.trackInfoView.findViewById( R.id.album_text );

				if( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 )
				{
					if( textHeading != null )
						textHeading.setVisibility( View.VISIBLE );

					if( textLine != null )
						textLine.setVisibility( View.VISIBLE );

					if( textView != null )
					{
						textView.setText( this.trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( textHeading != null )
						textHeading.setVisibility( View.GONE );

					if( textLine != null )
						textLine.setVisibility( View.GONE );

					if( textView != null )
						textView.setVisibility( View.GONE );
				}

				textHeading = this.trackInfoView.findViewById( R.id.year_heading );
				textLine = this.trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) this.trackInfoView.findViewById( R.id.year_text );

				if( this.trackInfoYear != null && this.trackInfoYear.length() > 0 )
				{
					if( textHeading != null )
						textHeading.setVisibility( View.VISIBLE );

					if( textLine != null )
						textLine.setVisibility( View.VISIBLE );

					if( textView != null )
					{
						textView.setText( this.trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( textHeading != null )
						textHeading.setVisibility( View.GONE );

					if( textLine != null )
						textLine.setVisibility( View.GONE );

					if( textView != null )
						textView.setVisibility( View.GONE );
				}

				textHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
				textLine = this.trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );

				if( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 )
				{
					if( textHeading != null )
						textHeading.setVisibility( View.VISIBLE );

					if( textLine != null )
						textLine.setVisibility( View.VISIBLE );

					if( textView != null )
					{
						textView.setText( this.trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( textHeading != null )
						textHeading.setVisibility( View.GONE );

					if( textLine != null )
						textLine.setVisibility( View.GONE );

					if( textView != null )
						textView.setVisibility( View.GONE );
				}

				textHeading = this.trackInfoView.findViewById( R.id.description_heading );
				textLine = this.trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) this.trackInfoView.findViewById( R.id.description_text );

				if( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 )
				{
					if( textHeading != null )
						textHeading.setVisibility( View.VISIBLE );

					if( textLine != null )
						textLine.setVisibility( View.VISIBLE );

					if( textView != null )
					{
						textView.setText( this.trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );

						if( scrollView != null )
						{
							// Scrolling is posted so it runs after the description text has been
							// laid out; trackInfoScrollY restores the offset saved before
							// recreation.
							scrollView.post( new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo( 0, Audio367665.this.trackInfoScrollY );
								}
							});
						}
					}
				}
				else
				{
					if( textHeading != null )
						textHeading.setVisibility( View.GONE );

					if( textLine != null )
						textLine.setVisibility( View.GONE );

					if( textView != null )
						textView.setVisibility( View.GONE );
				}
			}
		}
		else if( id == GET_METADATA_DIALOG )
		{
			final AudioItem item = this.pendingItem;

			if( item != null )
			{
				// Live streams use LiveStreamInfoTask only when hasNewHtml reports a URL different
				// from lastHtml. Otherwise the dialog opens with empty parsed results.
				if( item.type.isLiveStream() )
				{
					if( this.hasNewHtml( item.uri ) )
					{
						this.pendingItem = item;

						MetadataTask.MetadataCallback metadataTaskCallback = new Audio367665RemoteInfoCallback( this, item );

						LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask( metadataTaskCallback );
						this.currentTask = liveStreamTask;
						liveStreamTask.execute( new String[] { item.uri } );
					}
					else
					{
						this.showTrackInfo( item, ParsedResult.empty() );
					}
				}
				else
				{
					this.pendingItem = item;

					MetadataTask.MetadataCallback metadataTaskCallback = new MetadataTask.MetadataCallback()
					{
						@Override
						public final void metadataTaskResults( MetadataResult metadataResult )
						{
							ParsedResult result = metadataResult.getParsedResult();
							Audio367665.this.showTrackInfo( item, result );
						}
					};

					if( item.isAsset() )
					{
						AssetMetadataTask assetTask = new AssetMetadataTask( metadataTaskCallback );
						this.currentTask = assetTask;

						try
						{
							String fileName = item.uri;
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; an empty folder opens "a.mp3" as is.
							String folder = this.playlist != null ? this.playlist.folder : PLAYLIST_ID;
							String fullName = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
							assetTask.execute( new AssetFileDescriptor[] { this.getAssets().openFd( fullName ) } );
						}
						catch( IOException e )
						{
							// On failure the task is cleared and the dialog still opens, with
							// empty results, posted through the handler.
							e.printStackTrace();
							this.currentTask = null;
							this.pendingItem = null;

							if( this.handler != null )
							{
								this.handler.post( new Runnable()
								{
									@Override
									public final void run()
									{
										Audio367665.this.showTrackInfo( item, ParsedResult.empty() );
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask fileTask = new FileMetadataTask( metadataTaskCallback );
						this.currentTask = fileTask;
						fileTask.execute( new String[] { item.uri } );
					}
				}
			}
			else
			{
				// With no item to fetch, removing the dialog and showing the error toast are
				// posted so they run after the dialog preparation returns.
				if( this.handler != null )
				{
					this.handler.post( new Runnable()
					{
						@Override
						public final void run()
						{
							Audio367665.this.removeDialog( GET_METADATA_DIALOG );
							Toast.makeText( Audio367665.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					});
				}
			}
		}
	}

	/**
	 * One Toast instance is reused, updating its text, so repeated shuffle or repeat taps update
	 * the message in place.
	 */
	private void showToast( String text )
	{
		if( text != null && text.length() > 0 )
		{
			if( this.toast == null )
				this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT	);

			if( this.toast != null )
			{
				this.toast.setText( text );
				this.toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch( id )
		{
			case TRACK_INFO_DIALOG:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setView( this.trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int which )
						{
							Audio367665.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							Audio367665.this.showingTrackInfo = false;
						}
					})
					.create();
				break;

			case GET_METADATA_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( this.getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling stops the metadata task and removes the dialog, so the next
				// showDialog builds a fresh one.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialogInterface )
					{
						if( Audio367665.this.currentTask != null )
						{
							Audio367665.this.currentTask.cancel( true );
							Audio367665.this.currentTask = null;
							Audio367665.this.pendingItem = null;
							Audio367665.this.removeDialog( GET_METADATA_DIALOG );
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog( id );
		}

		return dialog;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The central guard of this class: the service exists, this screen has a playlist, and the
	 * service's playlist matches it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches( this.audioService.getPlaylist() );
	}

	private boolean hasNewHtml( String url )
	{
		return url != null && !url.equals( this.lastHtml );
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );

		if( shuffleMenu != null )
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();

			if( subMenu != null )
			{
				MenuItem selectedItem = subMenu.findItem( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

				if( selectedItem != null )
					selectedItem.setChecked( true );
			}
		}

		MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );

		if( repeatMenu != null )
		{
			SubMenu subMenu = repeatMenu.getSubMenu();

			if( subMenu != null )
			{
				int selectedId = R.id.repeat_mode_off;

				switch( this.getRepeatMode() )
				{
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem selectedItem = subMenu.findItem( selectedId );

				if( selectedItem != null )
					selectedItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// The two shuffle cases leave handled false, so super also sees those items and decides
		// the return value. The repeat cases count as handled only when a playlist exists.
		boolean handled = false;

		switch( item.getItemId() )
		{
			case R.id.stop:
				if( this.audioService != null )
					this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshAdapter can scroll back
				// to it when the expanded playlist arrives.
				this.savePlaybackState();
				this.expandPlaylist();

				Audio367665.analyticsEventName();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.repeat_mode_off:
				if( this.playlist != null )
				{
					this.setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if( this.playlist != null )
				{
					this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if( this.playlist != null )
				{
					this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}

				break;

			case R.id.share :
				String text = "";

				// Share text prefers the service's now-playing text, ignoring no_track, plus the
				// playing item's URI when it is shareable. Next comes the playlist's current item,
				// and last a listening_to line built from the accent colour's display name.
				if( this.audioService != null && this.audioService.hasTrack() )
				{
					String name = this.audioService.getNowPlayingText();

					if( name != null && name.length() > 0 && !name.equals( this.getString( R.string.no_track ) ) )
						text = this.getString( R.string.listening_to, name );

					AudioItem currentItem = this.audioService.getCurrentItem();

					if( currentItem != null && currentItem.hasShareableUri() )
					{
						if( text.length() > 0 )
							text += " ";

						text += currentItem.uri;
					}
				}
				else if( this.playlist != null && this.playlist.getCurrentIndex() != -1 )
				{
					text = this.formatTrackLabel( this.playlist.getCurrentItem() );
				}

				if( text.length() == 0 )
					text = this.getString( R.string.listening_to, ColorUtils.getDisplayName( this, this.accentColor ) );

				Intent sendIntent = new Intent();
				sendIntent.setAction( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, text );
				this.startActivity( sendIntent );
				handled = true;
				break;

			default:
				break;
		}

		if( !handled )
		{
			if( super.onOptionsItemSelected( item ) )
				return true;
			else
				return false;
		}

		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Below Android M no special grant is needed, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			result = Settings.System.canWrite( this );

		return result;
	}

	/**
	 * On return from the settings screen, a granted permission resumes requestSoundPermission with
	 * the stored type and index. A refusal drops the pending pair.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == REQUEST_CHANGE_CONFIGURATION )
		{
			if( this.canWriteSettings() )
			{
				if( this.pendingTrack != -1 && this.pendingType != -1 )
					this.requestSoundPermission( this.pendingTrack, this.pendingType );
			}
			else
			{
				this.pendingTrack = -1;
				this.pendingType = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * play hands the playlist to the service and starts at its current index, or 0 without a
	 * playlist. prev and next delegate to the service when it plays this playlist; otherwise they
	 * only move the local current index and redraw the list. shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick( View view )
	{
		if( view == null )
			return;

		int id = view.getId();

		if( id == R.id.play )
		{
			if( this.audioService != null )
			{
				this.audioService.setPlaylist( this.playlist );
				this.audioService.startIndex = 0;

				Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
				intent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0 );
				this.startService( intent );

				Audio367665.analyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if( id == R.id.pause )
		{
			if( this.audioService != null )
				this.startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
		}
		else if( id == R.id.stop )
		{
			if( this.audioService != null )
				this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
		}
		else if( id == R.id.prev )
		{
			if( this.isPlayingThisPlaylist() )
			{
				this.startService( new Intent( this.audioService.getPreviousAction(), null, this, this.audioService.getClass() ) );
			}
			else if( this.playlist != null )
			{
				this.playlist.previous();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if( id == R.id.next )
		{
			if( this.isPlayingThisPlaylist() )
			{
				this.startService( new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() ) );
			}
			else if( this.playlist != null )
			{
				this.playlist.next( Playlist.AdvanceReason.MANUAL );

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if( id == R.id.indicator_shuffle )
		{
			if( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, this.getString( R.string.audio_shuffle_is_on ) );
			else
				this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, this.getString( R.string.audio_shuffle_is_off ) );
		}
		else if( id == R.id.indicator_repeat )
		{
			switch( this.getRepeatMode() )
			{
				case OFF:
					this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, this.getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, this.getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					this.setRepeatMode( Playlist.RepeatMode.OFF, this.getString( R.string.repeat_is_off ) );
					break;

				default:
					break;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return Audio367665.activityTypeForAnalytics;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString( R.string.Audio367665_activity_title );
	}

	// Context menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		// Rows outside the playlist get no menu. The item id of every entry is the row position,
		// which onContextItemSelected reads back.
		if( this.playlist == null || !this.playlist.isValidIndex( position ) )
			return;

		AudioItem item = this.playlist.getItem( position );

		if( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		if( this.ringtoneEnabled && this.hasTelephony() )
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );

		if( this.notificationEnabled )
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

		if( this.alarmEnabled )
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

		if( this.shareEnabled )
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only a phone type of NONE, as on a
	 * Wi-Fi-only tablet, returns false and hides the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
    public boolean onContextItemSelected( MenuItem item )
    {
		int itemId = item.getItemId();

		// -1 carries no playlist position, so the item goes to super. Every other id is the row
		// position that onCreateItemContextMenu passed to menu.add, and the group id picks the
		// action.
		if( itemId == -1 )
			return super.onContextItemSelected( item );

		switch( item.getGroupId() )
		{
			case 6:
			{
				if( this.playlist != null )
				{
					AudioItem audioItem = this.playlist.getItem( itemId );

					if( audioItem != null )
					{
						audioItem.type.isLiveStream();
						// Storing the item before showDialog lets onPrepareDialog pick it up and
						// start the metadata fetch.
						this.pendingItem = audioItem;
						this.showDialog( GET_METADATA_DIALOG );
					}
				}

				return true;
			}

			case 1:
			{
				// Sound choices first need permission to modify system settings. Without it, the
				// settings screen opens, and onActivityResult resumes the chain.
				if( this.ringtoneEnabled )
				{
					if( this.canWriteSettings() )
						this.requestSoundPermission( REQUEST_PERMISSION_RINGTONE, itemId );
					else
						this.requestWriteSettingsPermission( REQUEST_PERMISSION_RINGTONE, itemId );
				}

				return true;
			}

			case 2:
			{
				if( this.notificationEnabled )
				{
					if( this.canWriteSettings() )
						this.requestSoundPermission( REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId );
					else
						this.requestWriteSettingsPermission( REQUEST_PERMISSION_NOTIFICATION_SOUND, itemId );
				}

				return true;
			}

			case 3:
			{
				if( this.alarmEnabled )
				{
					if( this.canWriteSettings() )
						this.requestSoundPermission( REQUEST_PERMISSION_ALARM, itemId );
					else
						this.requestWriteSettingsPermission( REQUEST_PERMISSION_ALARM, itemId );
				}

				return true;
			}

			case 4:
			{
				// Shares one row's label; a missing item or playlist ends in an error toast and no
				// share intent.
				if( this.shareEnabled )
				{
					Intent sendIntent = null;

					if( this.playlist != null )
					{
						AudioItem audioItem = this.playlist.getItem( itemId );

						if( audioItem != null )
						{
							String text = this.formatTrackLabel( audioItem );

							if( text.length() == 0 )
								text = this.getString( R.string.listening_to, ColorUtils.getDisplayName( this, this.accentColor ) );

							sendIntent = new Intent();
							sendIntent.setAction( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, text );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					if( sendIntent != null )
						this.startActivity( sendIntent );
				}

				return true;
			}

			case 11:
			{
				// Download the track and play it once cached
				if( this.playlist != null )
				{
					AudioItem audioItem = this.playlist.getItem( itemId );

					if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						// Builds a PendingIntent that plays this row once its download finishes.
						// It carries the index, the playlist id, the manager prefix, the title,
						// and a nested PendingIntent that reloads the saved playlist. Each gets
						// its own request code from RequestCodes.next(), so PendingIntents that
						// differ only in extras are not merged into one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String itemTitle = audioItem.title;

						Intent playIntent = new Intent( "com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", itemId );
						playIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0 );

						if( currentPlaylist != null )
							playIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", currentPlaylist.id );

						playIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio367665_PlaylistManager.getPrefix() );

						if( itemTitle != null && !itemTitle.isEmpty() )
							playIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", itemTitle );

						Intent loadIntent = Audio367665_PlaylistManager.createLoadIntent( this, "Audio367665_playlist.json" );
						PendingIntent loadPendingIntent =
						    PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 );

						playIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );

						PendingIntent autoPlayIntent =
						    PendingIntent.getService( this, requestCode, playIntent, 0 );

						if( autoPlayIntent == null )
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}

						// With the cache service bound, the download is requested directly;
						// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
						// PendingIntent.
						if( this.audioCacheService != null )
						{
							this.audioCacheService.download( audioItem.uri, false, true, autoPlayIntent );
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
							);

							cacheIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri );
							cacheIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true );
							cacheIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", autoPlayIntent );

							this.startService( cacheIntent );
						}

						Audio367665.analyticsEventName();
						this.getActivityTitleForAnalytics();
					}
				}

				return true;
			}

			case 12:
			{
				if( this.playlist != null )
				{
					AudioItem audioItem = this.playlist.getItem( itemId );

					if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						// Queues the download without auto-play, by direct call or by DOWNLOAD
						// intent.
						if( this.audioCacheService != null )
						{
							this.audioCacheService.enqueueDownload( audioItem.uri );
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
							);

							cacheIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri );
							cacheIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false );

							this.startService( cacheIntent );
						}
					}
				}

				return true;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; without it the item is ignored.
				if( this.playlist != null && this.audioCacheService != null )
				{
					AudioItem audioItem = this.playlist.getItem( itemId );

					if( audioItem != null )
						this.audioCacheService.cancelDownload( audioItem.uri );
				}

				return true;
			}

			case 14:
			case 15:
			{
				this.playTrackAt( itemId );

				Audio367665.analyticsEventName();
				this.getActivityTitleForAnalytics();

				return true;
			}

			case 16:
			{
				// Pause and stop reach the service only when this row is the current track of the
				// playlist being played; other rows are ignored.
				if( this.audioService != null && this.playlist != null && this.playlist.matches( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( itemId ) )
				{
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay( false );
					this.startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
				}

				return true;
			}

			case 17:
			{
				if( this.audioService != null && this.playlist != null && this.playlist.matches( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( itemId ) )
				{
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay( false );
					this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
				}

				return true;
			}

			case 18:
			{
				boolean modified = false;

				// For the current track, playback seeks to the start and the cached progress is
				// zeroed. For any other row, only the cached progress is zeroed, which needs the
				// cache service. The list is redrawn when either happens.
				if( this.audioService != null && this.playlist != null )
				{
					if( this.playlist.matches( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( itemId ) )
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay( false );
						this.audioService.seekTo( 0 );

						if( this.audioCacheService != null )
							this.audioCacheService.setItemProgress( this.playlist.getUri( itemId ), 0 );

						modified = true;
					}
					else if( this.audioCacheService != null )
					{
						this.audioCacheService.setItemProgress( this.playlist.getUri( itemId ), 0 );
						modified = true;
					}

					if( modified )
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}

				return true;
			}

			case 19:
			{
				if( this.playlist != null )
				{
					AudioItem audioItem = this.playlist.getItem( itemId );

					if( audioItem != null )
					{
						// Deletes the cached copy, by direct call or by DELETE intent when the
						// cache service is not bound.
						if( this.audioCacheService != null )
						{
							this.audioCacheService.deleteCached( audioItem.uri );
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
							);

							cacheIntent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri );

							this.startService( cacheIntent );
						}
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected( item );
		}
    }

	/**
	 * With parsed stream results, the dialog title becomes the item title, a blank line, and the
	 * song title when one exists. A status block follows with the listener counts and bitrate.
	 * Without results, only the item title and description are kept. Artist, album and year are
	 * always cleared. Example: title "Radio" and song "Tune" give "Radio", an empty line, then
	 * "Tune".
	 */
	private void fillShoutcastInfo( AudioItem item, ParsedResult result )
	{
		String shoutcastText;

		if( result != null && result != ParsedResult.empty() )
		{
			String newline = System.getProperty( "line.separator" );

			this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

			shoutcastText = this.getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
			shoutcastText += newline + this.getString( R.string.metadata_current_listeners, Integer.valueOf( result.currentListeners ), Integer.valueOf( result.uniqueListeners ) );
			shoutcastText += newline + this.getString( R.string.metadata_peak_listeners, Integer.valueOf( result.peakListeners ) );
			shoutcastText += newline + this.getString( R.string.metadata_max_listeners, Integer.valueOf( result.maxListeners ) );
			shoutcastText += newline + this.getString( R.string.metadata_bitrate, Integer.valueOf( result.bitrate ) );
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the finished task and then posts the dialog work, so it runs on the handler's looper
	 * whatever thread the callback came from. The order matters: the progress dialog goes first,
	 * then the fields are filled, and showDialog's onPrepareDialog reads them.
	 */
	void showTrackInfo( AudioItem item, ParsedResult livePlaylist )
	{
		this.currentTask = null;
		this.pendingItem = null;

		if( this.handler != null )
		{
			final ParsedResult parsedResultFinal = livePlaylist;
			final AudioItem finalItem = item;

			this.handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						Audio367665.this.removeDialog( GET_METADATA_DIALOG );
						Audio367665.this.fillShoutcastInfo( finalItem, parsedResultFinal );

						Audio367665.this.trackInfoScrollY = 0;
						Audio367665.this.showingTrackInfo = true;
						Audio367665.this.showDialog( TRACK_INFO_DIALOG );
						Audio367665.this.hasNewHtml( finalItem.uri );
					}
				}
			);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here captures the list position before the activity may be stopped or destroyed.
		this.savePlaybackState();

		this.activityRetained = false;
	}

	/**
	 * For expandable playlists, the manager's last status decides what happens on return: EXPANDED
	 * reruns the expansion, and SAVED reloads with the 24-hour age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if( this.playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Audio367665_PlaylistManager.readStatus( this );

			if( status == PlaylistStatus.EXPANDED )
			{
				this.expandPlaylist();
				return;
			}

			if( status == PlaylistStatus.SAVED )
				this.loadPlaylist( MAX_AGE_MILLISECS );
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType( this );

		// Binding with the START action and player type 0 creates the service if needed;
		// playerConnection does the rest once it connects.
		if( !this.serviceBound && !this.bindRequested )
		{
			this.bindRequested = true;

			Intent intent = new Intent( "com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0 );

			this.bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so a start and stop pair always leaves none registered.
		if( this.audioServiceReceiver == null )
		{
			IntentFilter audioIntentFilter = new IntentFilter( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED" );
			audioIntentFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioIntentFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED" );
			audioIntentFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED" );
			audioIntentFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR" );
			audioIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			this.audioServiceReceiver = new AudioServiceReceiver();

			if( this.audioServiceReceiver != null )
				this.broadcastManager.registerReceiver( this.audioServiceReceiver, audioIntentFilter );
		}

		if( this.setRingtoneReceiver == null )
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter( "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET" );
			ringtoneIntentFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR" );
			ringtoneIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if( this.setRingtoneReceiver != null )
				this.broadcastManager.registerReceiver( this.setRingtoneReceiver, ringtoneIntentFilter );
		}

		if( this.playlistManagerReceiver == null )
		{
			IntentFilter playlistManagerFilter = new IntentFilter( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerFilter.addAction( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.ERROR" );
			playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );

			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if( this.playlistManagerReceiver != null )
				this.broadcastManager.registerReceiver( this.playlistManagerReceiver, playlistManagerFilter );
		}

		// Brings the controls up to date with whatever service reference remains from before; the
		// bind callback refreshes them again.
		this.refreshControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if( this.playlistExpandable && !Audio367665_PlaylistManager.isSaving( this ) )
			this.savePlaylist();

		if( this.syncTask != null )
		{
			this.syncTask.cancel( true );
			this.syncTask = null;
		}

		if( this.serviceBound || this.bindRequested )
		{
			this.unbindService( this.playerConnection );
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if( this.audioServiceReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
			this.audioServiceReceiver = null;
		}

		if( this.setRingtoneReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.setRingtoneReceiver );
			this.setRingtoneReceiver = null;
		}

		if( this.playlistManagerReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.playlistManagerReceiver );
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookups find the views afresh.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshItem();
	}

	/**
	 * A swatch of -1 leaves the control bar background alone; the accent colour always goes to
	 * applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int accentColor )
	{
		if( swatchColor != -1 )
		{
			this.swatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) this.findViewById( R.id.music_controls );

			if( controls != null )
				controls.setBackgroundColor( this.swatchColor );
		}

		this.applyThemeColors( accentColor );
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch so its callback does not reach a destroyed activity.
		if( this.currentTask != null )
		{
			this.currentTask.cancel( true );
			this.currentTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	private static String analyticsEventName()
	{
		return "audio_event";
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( !"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals( action ) )
				"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals( action );
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist takes the stored shuffle and
	 * repeat modes and goes through syncServicePlaylist, then to the adapter and the indicators.
	 * The service gets it outright only when it held no playlist or one matching the old playlist.
	 * A failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				boolean updateService = true;

				// The check runs against the old playlist before it is replaced, so a service
				// playing another screen's list is not taken over.
				if( Audio367665.this.audioService == null
					|| Audio367665.this.audioService.getPlaylist() != null && !Audio367665.this.audioService.getPlaylist().matches( Audio367665.this.playlist ) )
					updateService = false;

				Playlist.RepeatMode repeatMode = Audio367665.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio367665.this.getShuffleMode();
				Playlist newPlaylist = Audio367665_PlaylistManager.getSharedPlaylist();

				if( newPlaylist != null )
				{
					Audio367665.this.playlist = newPlaylist;
					Audio367665.this.playlist.repeatMode = repeatMode;
					Audio367665.this.playlist.shuffleMode = shuffleMode;
					Audio367665.this.syncServicePlaylist( Audio367665.this.playlist );
					Audio367665.this.refreshAdapter();
					Audio367665.this.updateModeIndicators();
					// A loaded playlist is saved again and the controls are refreshed. The
					// expanded branch below skips both, because the manager was asked to save
					// after expanding.
					Audio367665.this.savePlaylist();

					if( updateService )
					{
						Audio367665.this.audioService.setPlaylist( Audio367665.this.playlist );
						Audio367665.this.audioService.startIndex = 0;
					}

					Audio367665.this.refreshControls();

					if( Audio367665.this.audioService != null && Audio367665.this.isPlayingThisPlaylist()
						&& Audio367665.this.audioService.getState() == AudioService.PlaybackState.Paused )
						Audio367665.this.startBlinking();
				}

				return;
			}

			if( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				Audio367665.this.expandPlaylist();
				return;
			}

			if( "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean updateService = true;

				if( Audio367665.this.audioService == null
					|| Audio367665.this.audioService.getPlaylist() != null && !Audio367665.this.audioService.getPlaylist().matches( Audio367665.this.playlist ) )
					updateService = false;

				Playlist.RepeatMode repeatMode = Audio367665.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio367665.this.getShuffleMode();
				Playlist newPlaylist = Audio367665_PlaylistManager.getSharedPlaylist();

				if( newPlaylist != null )
				{
					Audio367665.this.playlist = newPlaylist;
					Audio367665.this.playlist.repeatMode = repeatMode;
					Audio367665.this.playlist.shuffleMode = shuffleMode;
					Audio367665.this.syncServicePlaylist( Audio367665.this.playlist );
					Audio367665.this.refreshAdapter();
					Audio367665.this.updateModeIndicators();

					if( updateService )
					{
						Audio367665.this.audioService.setPlaylist( Audio367665.this.playlist );
						Audio367665.this.audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the expansion produced no playlist.
				Audio367665.this.hideRefreshItem();
				return;
			}

			if( !"com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
				&& "com.melrovo.sholawatremik.albumremikterpoular.Audio367665.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS" );

				if( status != null )
				{
					switch( PlaylistStatus.valueOf( status ) )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only an expansion error needs to hide the refresh spinner; load and
							// save errors change nothing on screen.
							Audio367665.this.hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Applies player broadcasts to the control bar. Any broadcast is ignored unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( !Audio367665.this.isPlayingThisPlaylist() )
				return;

			if( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.STATE" );
				intent.getIntExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0 );

				switch( AudioService.PlaybackState.valueOf( state ) )
				{
					// Preparing shows the now-playing text, switches to the pause button, stops
					// the blink and zeros the position. Stopped resets progress, shows play and
					// blanks the title unless it already reads no_track. Playing runs
					// refreshControls, which restarts the progress updater. Paused starts the
					// blink.
					case Preparing:
						if( Audio367665.this.audioService != null )
							Audio367665.this.setTrackTitle( Audio367665.this.audioService.getNowPlayingText() );

						Audio367665.this.updatePlayPauseButtons( true );
						Audio367665.this.resetTrackBlink();

						if( Audio367665.this.seekBar != null )
							Audio367665.this.seekBar.setProgress( 0 );

						Audio367665.this.setCurrentTimeText( "0:00" );
						break;

					case Stopped:
						Audio367665.this.resetProgress();
						Audio367665.this.updatePlayPauseButtons( false );
						Audio367665.this.resetTrackBlink();

						if( Audio367665.this.statusText != null
							&& !Audio367665.this.statusText.equals( Audio367665.this.getString( R.string.no_track ) ) )
							Audio367665.this.setTrackTitle( "" );

						break;

					case Playing:
						Audio367665.this.refreshControls();
						Audio367665.this.updatePlayPauseButtons( true );
						Audio367665.this.resetTrackBlink();
						break;

					case Paused:
						Audio367665.this.updatePlayPauseButtons( false );
						Audio367665.this.startBlinking();
						break;

					default:
						break;
				}

				// Every state change redraws the list so rows can show the new playback state.
				RecyclerView.Adapter adapter = Audio367665.this.recyclerView.getAdapter();

				if( adapter != null )
					adapter.notifyDataSetChanged();

				return;
			}

			if( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates are applied only while the seek bar is cached; onStop drops it.
				if( Audio367665.this.seekBar != null )
				{
					int position = intent.getIntExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0 );
					Audio367665.this.seekBar.setProgress( position );
					Audio367665.this.setCurrentTimeText( TimeFormatter.format( position ) );
				}

				return;
			}

			if( "com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlaying = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT" );

				// Empty text becomes no_track. While the service is stopped and the title is not
				// no_track, incoming text is blanked instead of shown.
				if( nowPlaying != null && nowPlaying.length() != 0 )
				{
					if( Audio367665.this.audioService != null && Audio367665.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Audio367665.this.statusText != null
						&& !Audio367665.this.statusText.equals( Audio367665.this.getString( R.string.no_track ) ) )
						nowPlaying = "";
				}
				else
				{
					nowPlaying = Audio367665.this.getString( R.string.no_track );
				}

				Audio367665.this.setTrackTitle( nowPlaying );
				return;
			}

			if( !"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals( action )
				&& "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals( action ) )
			{
				// An error message replaces the track title; a TRACK_CHANGED broadcast does not
				// enter this branch.
				String errorMessage = intent.getStringExtra( "com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE" );

				if( errorMessage != null )
					Audio367665.this.setTrackTitle( errorMessage );
			}
		}
	}
}
