/*
 * Shows one audio playlist in a RecyclerView with player controls, and forwards user actions to
 * AudioService, AudioCacheService and Audio306496_PlaylistManager. The playlist is built from
 * resource arrays in onCreate or, when it is expandable, loaded or expanded by the manager, whose
 * broadcasts reach PlaylistManagerReceiver. refreshList hands the playlist to the adapter, and
 * syncPlaylistWithService or setPlaylist hands it to the player. Playback state comes back through
 * AudioServiceReceiver, the one-second progressUpdater and refreshControls. onStart binds the
 * player and registers the receivers, and onStop undoes both, so code that needs the service must
 * cope with a null or unbound one.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio306496
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean loggingEnabled = true;
  /**
   * Shared by all instances of the activity; isParentReachable asks it about this activity with
   * the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background color from onToolbarSwatchReady, painted onto the music_controls layout so the
   * control strip matches the toolbar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing and is saved
   * as StatusText. refreshControls and the receivers compare it with the no_track string to decide
   * whether the title may be replaced.
   */
  private String statusText;
  /**
   * Set when playerConnection connects and cleared only in onDestroy; a disconnect drops
   * serviceBound but leaves this reference, so a non-null value does not prove a live binding.
   */
  private AudioService audioService;
  /**
   * Registered in onStart and unregistered and nulled in onStop; a null value means no
   * registration is active, which keeps onStart from registering twice.
   */
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Assigned only by cacheConnection. Context-menu and sync code call it directly when present and
   * otherwise fall back to starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background cache reconciliation; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track-info dialog (id 2), inflated once in onCreateDialog; onPrepareDialog
   * fills it and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info description, saved across restarts and reapplied after
   * layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by setTrackInfo, saved and restored with instance state, and
   * shown by onPrepareDialog. setTrackInfo always empties artist, album and year, so those rows
   * show only if restored state carries other text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched for the track-info dialog. Non-null means a fetch is in
   * progress; it is saved as GettingTrackInfo so a recreated activity reopens the progress dialog
   * path.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
   * nulled by showTrackInfo once a result arrives.
   */
  MetadataTask metadataTask;
  /**
   * isNewUrl treats a url equal to this as not new, which makes onPrepareDialog skip a live-stream
   * fetch. Volatile because it is shared with background work; it is saved and restored under
   * LastBad7Html.
   */
  volatile String lastHtml;
  /**
   * True when Playlist.isExpandable says the track arrays must go through the playlist manager;
   * onRestart and onStop only reload, expand or save when it is set.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first point where both playlist and service exist starts track 0 if the service
   * is idle or paused elsewhere; refreshList and onServiceConnected clear it after one use.
   */
  private boolean playOnResume;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null when the menu is not built yet or refresh was removed;
   * startRefreshing and stopRefreshing swap its action view.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that startRefreshing ran before the menu existed, so onCreateOptionsMenu can show
   * the spinner once refreshItem is available.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh item in the options menu; true for expandable playlists and saved across
   * restarts.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be visible; cleared by its OK button or cancel and
   * used in onCreate to pick the playlist load age.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PendingOperation cacheController;
  /**
   * The view fields are looked up lazily. onStop nulls seekBar and trackTitleView, and playTrack
   * nulls trackTitleView, so the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Color index resolved in onCreate from ColorUtils.getDefaultColor when still -1; share text
   * uses it to get the app display name.
   */
  int accentIndex = -1;
  /**
   * Request code and row index carried across the write-settings screen, the permission dialog and
   * onRequestPermissionsResult. Both return to -1 when a step is declined or finishes.
   */
  private int pendingRequestCode = -1;
  private int pendingIndex = -1;
  /**
   * Read from PodcastPreferences in onStart each time the activity becomes visible.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single reused toast, so quick successive messages update one toast instead of stacking
   * several.
   */
  private Toast toast = null;
  /**
   * Colors for active and inactive controls; applyToolbarTheme, which onCreate calls, overwrites
   * both before the indicators are drawn.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding turns true when bindService is called and serviceBound when the connection
   * arrives. onStart checks both to avoid binding twice, and onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the paused-time blink; the blink runnable applies it and then flips it.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted from background callbacks
   * run where views can be touched.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once by
   * refreshList or onServiceConnected.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the AudioService binding. Once connected, it reconciles the service's playlist with
   * this screen's and performs any one-time auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be this app's ServiceBinder; the service taken from its
      // reference may be null, and the checks below guard each use.
      Audio306496.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Audio306496.this.serviceBound = true;
      // Controls are refreshed before the playlist is reconciled so the seek bar and title reflect
      // the service right away.
      Audio306496.this.refreshControls();
      if ((Audio306496.this.audioService != null) && (Audio306496.this.isPlayingCurrentPlaylist()) && (Audio306496.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio306496.this.startBlinking();
      }
      if ((Audio306496.this.playlist != null) && (Audio306496.this.audioService != null))
      {
        Playlist servicePlaylist = Audio306496.this.audioService.getPlaylist();
        // A non-empty service playlist that does not match is left alone, so a service busy with
        // another screen's list keeps it.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // On a match the activity adopts the service's own Playlist object, so index and player
          // state are shared, and the adapter is repointed at that object.
          if (Audio306496.this.playlist.matches(servicePlaylist))
          {
            Audio306496.this.playlist = servicePlaylist;
            Audio306496.this.audioService.startIndex = 0;
            Audio306496.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio306496.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it receives this screen's list without
          // auto-playing.
          Audio306496.this.audioService.setPlaylist(Audio306496.this.playlist);
          Audio306496.this.audioService.startIndex = 0;
          Audio306496.this.audioService.setAutoPlay(false);
        }
        // A track requested by the launching intent takes priority over playOnResume. Each flag is
        // cleared after use so it fires only once.
        // As in refreshList, playback starts only while the service is stopped or paused on
        // another playlist.
        boolean canStart = (Audio306496.this.audioService.isStopped()) || ((Audio306496.this.audioService.isPaused()) && (!Audio306496.this.playlist.matches(Audio306496.this.audioService.getPlaylist())));
        // Example: launched with AutoPlayTrack 4 while the service is stopped, playTrack(4) runs;
        // if the service is playing, nothing starts but the request is still discarded.
        if (Audio306496.this.autoPlayTrack >= 0)
        {
          if (canStart) {
            Audio306496.this.playTrack(Audio306496.this.autoPlayTrack);
          }
          Audio306496.this.autoPlayTrack = -1;
          Audio306496.this.playOnResume = false;
        }
        else if (Audio306496.this.playOnResume)
        {
          if (canStart) {
            Audio306496.this.playTrack(0);
          }
          Audio306496.this.playOnResume = false;
        }
      }
      // Indicators are redrawn from the stored preferences, since the adopted service playlist may
      // carry other modes.
      Audio306496.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // audioService is kept; only the bound flag drops. The binding itself stays registered until
      // onStop unbinds it.
      Audio306496.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Same binder cast as the player; the cache service is then told its active file and asked
      // to preload this screen's cache file.
      Audio306496.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audio306496.this.cacheBound = true;
      Audio306496.this.audioCacheService.setActiveFile("audio_cache.dat");
      Audio306496.this.audioCacheService.preload("Audio306496_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio306496.this.cacheBound = false;
      // The pending cache operation is dropped along with the binding.
      Audio306496.this.cacheController = null;
    }
  };
  // Toggles the current time label on and off while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    // Each tick applies blinkOn and then flips it, so successive ticks alternate visible and
    // invisible; nothing happens until the time view has been looked up.
    @Override
    public final void run()
    {
      if (Audio306496.this.currentTimeView != null)
      {
        if (Audio306496.this.blinkOn) {
          Audio306496.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio306496.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio306496.this.blinkOn = !Audio306496.this.blinkOn;
      }
    }
  });
  /**
   * Updates the seek bar and time label from the service. It reposts itself every 1000 ms only
   * while the service reports playing, so the loop ends on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio306496.this.audioService != null) && (Audio306496.this.seekBar != null))
      {
        int position = Audio306496.this.audioService.getPosition();
        // A position of -1 means the service has none; the bar is given -1 and the label shows
        // 0:00.
        if (position != -1)
        {
          Audio306496.this.seekBar.setProgress(position);
          Audio306496.this.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          Audio306496.this.seekBar.setProgress(position);
          Audio306496.this.setCurrentTime("0:00");
        }
        if (Audio306496.this.audioService.isPlaying()) {
          Audio306496.this.seekBar.postDelayed(Audio306496.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item: the title with artist, album and year in brackets, then
   * the shareable uri. For example, title Song, artist A and year 2001 give "Song (A, 2001)";
   * album B alone gives "Song (B)". Without a title the label is just the uri.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The bracket is added only when at least one detail exists; a bare title stays unchanged.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // For an item with a shareable uri a space and the uri follow the title, so "Song (A)"
        // becomes "Song (A) " plus the uri.
        label = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          label = item.uri;
        }
      }
    }
    // Every path, including a null item, ends by formatting listening_to with the label as its
    // argument.
    return getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.listening_to, label);
  }
  
  /**
   * Second step of setting a ringtone, after write-settings access. The request code and row are
   * stored first, because the rationale dialog and the system permission dialog both return later.
   * The code 1, 2 or 3 becomes ringtone type 1, 2 or 4 in setRingtone.
   */
  private void requestStoragePermission(int requestCode, int index)
  {
    this.pendingRequestCode = requestCode;
    this.pendingIndex = index;
    // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage writes are not
    // allowed yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is the positive button and -2 the negative one; only OK goes on to the system
            // request, and every other outcome clears the pending request.
            switch (which)
            {
            case -2: 
              Audio306496.this.pendingRequestCode = -1;
              Audio306496.this.pendingIndex = -1;
              return;
            case -1: 
              ActivityCompat.requestPermissions(Audio306496.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio306496.this.pendingRequestCode);
              return;
            default: 
              Audio306496.this.pendingRequestCode = -1;
              Audio306496.this.pendingIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio306496.this.pendingRequestCode = -1;
            Audio306496.this.pendingIndex = -1;
          }
        });
        return;
      }
      // No rationale is needed, so the system dialog is shown directly; onRequestPermissionsResult
      // finishes the job using pendingIndex, which is why the pending values are not cleared here.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission is already held, so the ringtone is set at once: code 3 becomes type 4, the alarm
    // sound in getRingtoneTypeName.
    switch (requestCode)
    {
    case 1: 
      setRingtone(index, 1);
      break;
    case 2: 
      setRingtone(index, 2);
      break;
    case 3: 
      setRingtone(index, 4);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingIndex = -1;
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist if it is not older than
   * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.LOAD", null, this, Audio306496_PlaylistManager.class);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306496_playlist.json");
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the trackInfo fields for the dialog. With stream data, the title gets two line breaks
   * and the stream's current song, and the shoutcast text becomes five lines: status, current and
   * unique listeners, peak, maximum and bitrate. Without data the shoutcast text is empty, which
   * hides that section.
   */
  private void setTrackInfo(AudioItem item, ParsedResult result)
  {
    String shoutcast;
    // A result that is the same object as ParsedResult.empty() counts as no data, just like null.
    if ((result != null) && (result != ParsedResult.empty()))
    {
      String newline = System.getProperty("line.separator");
      // The stream song line is appended only when the parsed song title is non-empty; otherwise
      // the item title stands alone.
      this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(result.status != 0 ? com.melrovo.sholawatremik.albumremikterpoular.R.string.metadata_status_online : com.melrovo.sholawatremik.albumremikterpoular.R.string.metadata_status_offline))
        .append(newline)
        .append(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
        .append(newline)
        .append(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
        .append(newline)
        .append(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
        .append(newline)
        .append(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Called by the metadata callbacks once a fetch ends. The task and pending item are cleared at
   * once so a save or cancel does not treat the fetch as still running, and the dialog work is
   * posted to the main-thread handler.
   */
  void showTrackInfo(final AudioItem item, final ParsedResult result)
  {
    this.metadataTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (id 3) is removed rather than dismissed so it is rebuilt fresh
          // next time; then the info dialog (id 2) is shown and onPrepareDialog fills it from the
          // fields just set.
          Audio306496.this.removeDialog(3);
          Audio306496.this.setTrackInfo(item, result);
          Audio306496.this.trackInfoScrollY = 0;
          Audio306496.this.showingTrackInfo = true;
          Audio306496.this.showDialog(2);
          Audio306496.this.isNewUrl(item.uri);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE shows the current icon in
   * the active color. Any other value resets the icon and uses the inactive color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(com.melrovo.sholawatremik.albumremikterpoular.R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE: 
        color = this.activeColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(com.melrovo.sholawatremik.albumremikterpoular.R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to this screen's playlist and to the service's, redraws the indicator
   * and stores the mode under PLAYLIST_MODE. The toast appears only for a non-empty message; the
   * options-menu callers pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service list is shuffled only when there is no screen playlist or hasSameOrder reports
      // a different order, so a list the service shares with this screen is not shuffled a second
      // time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getShuffleModePref sees the new value at once.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
   * color and ALL_TRACKS the repeat icon in the active color; any other value shows the repeat
   * icon in the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(com.melrovo.sholawatremik.albumremikterpoular.R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(com.melrovo.sholawatremik.albumremikterpoular.R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(com.melrovo.sholawatremik.albumremikterpoular.R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, com.melrovo.sholawatremik.albumremikterpoular.R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(com.melrovo.sholawatremik.albumremikterpoular.R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * The repeat mode is set on the service first, then on the screen playlist, and is persisted
   * under REPEAT_MODE, which getRepeatModePref reads back for the indicators and menus.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share one click listener, which tells them apart by the which argument; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The pause button is shown only when playback is on and the service is playing this screen's
   * playlist; otherwise the play button is shown. Exactly one of the two is visible whenever both
   * views exist.
   */
  private void updatePlayControls(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False when no cache service is connected or the name is null or empty; otherwise it checks
   * that the service's path for the name exists on disk.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * A null url is never new.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastHtml));
  }
  
  /**
   * First step of setting a ringtone when the app may not write system settings. OK opens the
   * system write-settings screen for this package with request code 50, and onActivityResult
   * continues from there using the stored pending values.
   */
  private void requestSettingsPermission(int requestCode, int index)
  {
    this.pendingRequestCode = requestCode;
    this.pendingIndex = index;
    showConfirmDialog(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          Audio306496.this.pendingRequestCode = -1;
          Audio306496.this.pendingIndex = -1;
          return;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
          Audio306496.this.startActivityForResult(intent, 50);
          return;
        default: 
          Audio306496.this.pendingRequestCode = -1;
          Audio306496.this.pendingIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio306496.this.pendingRequestCode = -1;
        Audio306496.this.pendingIndex = -1;
      }
    });
  }
  
  /**
   * Hands a newly loaded or expanded playlist to the service while keeping the service's place in
   * it. If the service holds another list that does not match, nothing changes. If the service
   * holds no list, the new one is set directly.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service already holds this screen's current Playlist object, the index
        // carry-over is skipped; only player state is copied.
        if (!servicePlaylist.isSameObject(this.playlist))
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is reused when its item agrees with the service's current item.
          // Otherwise the current item is looked up in the new list, first as an item and then by
          // uri. Example: the current item now at row 5 gives index 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not valid, such as -1 from a failed lookup, leaves the new list's own
          // current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Player state is copied so the new list reports the same playing or paused state as the
        // list it replaces.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored. The toast is created once with empty text and then
   * retargeted, so a new message replaces the one on screen.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Sets the control colors. A color of -1 means none was supplied: the primary text color of the
   * toolbar_theme attribute is used, and without such a theme the previous active color stays. The
   * inactive color comes from getInactiveColor for that theme, or equals the active color.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, com.melrovo.sholawatremik.albumremikterpoular.R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int themeId = ThemeUtils.resolveResourceId(this, com.melrovo.sholawatremik.albumremikterpoular.R.attr.toolbar_theme);
    if (themeId != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
    }
    ImageView playView = (ImageView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.activeColor);
    }
    TextView currentView = (TextView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
    // updateRepeatIndicator recolor them for the stored mode.
    ImageView shuffleView = (ImageView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for type 1, that the device has a phone. The first failing
   * check shows a long toast. Otherwise SetRingtoneService is started with the item, the playlist
   * folder and the type.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone (type 1) needs telephony, but notification and alarm sounds (types 2 and 4)
          // do not.
          if ((!hasPhone()) && (ringtoneType == 1))
          {
            Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Plays the given row. The screen playlist's current index is set even when the service is
   * absent, so the row stays highlighted. The service then receives the playlist and a play intent
   * with TRACK_INDEX.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The adapter lookup doubles as a range check: a row the adapter cannot return starts nothing.
    if (((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", index);
      startService(intent);
      // The title view is dropped so the next setTrackTitle looks it up again.
      this.trackTitleView = null;
      // The same play intent is used to bind when no binding exists yet, so the service connection
      // arrives and refreshes the controls; if bound, refreshControls runs now.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, 1);
        return;
      }
      refreshControls();
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Always returns "audio_event".
   */
  private static String getEventPrefix()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps ringtone type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other
   * value throws IllegalArgumentException, so callers pass only these three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1: 
        resId = com.melrovo.sholawatremik.albumremikterpoular.R.string.ringtone;
        break;
      case 2: 
        resId = com.melrovo.sholawatremik.albumremikterpoular.R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = com.melrovo.sholawatremik.albumremikterpoular.R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * statusText is updated even when the view cannot be found, so the title survives into the saved
   * state.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Rebuilds the playlist from the resource arrays through the playlist manager. A skeleton
   * playlist with the stored shuffle and repeat modes is placed in the manager's static slot
   * before the EXPAND intent goes out. The refresh spinner runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast calls stopRefreshing.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio306496_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio306496/playlist_788986_688754_306496";
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.shuffleMode = getShuffleModePref();
    expander.repeatMode = getRepeatModePref();
    expander.className = getClass().getName();
    Audio306496_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_files);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_titles);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_descriptions);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_types);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306496_playlist.json");
    // The expanded result is written to Audio306496_playlist.json so later starts can load it
    // instead of expanding again.
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }
  
  /**
   * Pushes the current playlist into the list and scrolls to the row stored by savePosition. The
   * adapter is created on the first call and only repointed afterwards. It then performs any
   * pending one-time auto-play, which needs both a playlist and a service.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.melrovo.sholawatremik.albumremikterpoular.R.layout.audio_list_row_audio306496));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences(0) is this activity's private file, separate from the named file behind
    // getPrefs.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped or is paused on another playlist; a
        // service already playing is left alone.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Nothing is pending, so the method ends here and playOnResume stays false.
        if (!this.playOnResume) {
          return;
        }
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.playOnResume = false;
    }
  }
  
  /**
   * The named preferences file that holds the shuffle and repeat modes; the scroll position lives
   * in getPreferences instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Reads the stored repeat mode, defaulting to OFF when nothing is stored. RepeatMode.valueOf
   * throws IllegalArgumentException for an unknown stored name. The fallbacks to the playlist, the
   * service or OFF apply only when the preferences file is unavailable.
   */
  private Playlist.RepeatMode getRepeatModePref()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same rules as getRepeatModePref, with PLAYLIST_MODE and SEQUENTIAL as key and default.
   */
  private Playlist.ShuffleMode getShuffleModePref()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row under listIndex, plus the playlist's player state and
   * current index. With no fully visible row, -1 becomes 0, so refreshList scrolls to the top.
   */
  private void savePosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when a service and a playlist exist and the service's playlist matches this
   * screen's; most control updates and receivers are gated on this.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  /**
   * From API 23 the app must be allowed to write system settings; on earlier versions the check is
   * always true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasPhone()
  {
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE (0) reports none.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Shows the spinner action view on the refresh item. Before the menu exists, the request is
   * recorded in progressWhenReady for onCreateOptionsMenu to replay.
   */
  private void startRefreshing()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, com.melrovo.sholawatremik.albumremikterpoular.R.layout.refresh_action_view);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }
  
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Removes the spinner and clears any pending request, so a later menu build shows the plain
   * item.
   */
  private void stopRefreshing()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
    }
    this.progressWhenReady = false;
  }
  
  /**
   * Rebuilds the control strip from the service. The seek bar is always looked up again because
   * onStop drops it. When the service plays this playlist the controls are enabled and filled in;
   * otherwise everything is reset to 0:00 and no_track.
   */
  private void refreshControls()
  {
    this.seekBar = ((SeekBar)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's now-playing text replaces the title only when there is no view yet, no
          // text, or the no_track placeholder, so a message such as an error stays visible.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = this.audioService.getDuration();
          // A duration of -1 shows 0:00 instead of a formatted negative time.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            // Starts the one-second progress loop; it stops itself when playback ends.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service plays this playlist; the label
            // follows the thumb either way.
            if ((fromUser) && (Audio306496.this.audioService != null))
            {
              if (Audio306496.this.isPlayingCurrentPlaylist()) {
                Audio306496.this.audioService.seekTo(progress);
              }
              Audio306496.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayControls(this.audioService.isPlaying());
        return;
      }
      // Idle state: the bar is disabled and zeroed, the blink stops and every row is redrawn so no
      // row keeps a playing mark.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayControls(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The playlist goes to the manager through its static slot before the SAVE intent is sent, so
   * the manager saves this exact object to Audio306496_playlist.json.
   */
  private void savePlaylistState()
  {
    Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.action.SAVE", null, this, Audio306496_PlaylistManager.class);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306496_playlist.json");
    Audio306496_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  /**
   * The timer is stopped only when the time view is known, and the view is forced visible so a
   * blink does not leave it hidden.
   */
  private void stopBlinking()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Both indicators come from the stored preferences rather than the playlist fields.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleModePref());
    updateRepeatIndicator(getRepeatModePref());
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds a row's long-press menu. The group id carries the action (6 track info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id carries the row position;
   * onContextItemSelected decodes both. The ringtone entry needs a phone.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasPhone())) {
        menu.add(1, position, 0, com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.Audio306496_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Class names of the screens that can act as this activity's parent, read from a resource
    // array.
    return getResources().getStringArray(com.melrovo.sholawatremik.albumremikterpoular.R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code requestSettingsPermission uses for the system write-settings screen. If
    // access is now granted and a request is pending, the storage step follows; otherwise the
    // pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingIndex != -1)) {
          requestStoragePermission(this.pendingRequestCode, this.pendingIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the control strip. Transport buttons send intents to the bound service. Prev and next
   * fall back to moving the local selection when the service is on another playlist. Shuffle
   * toggles between two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == com.melrovo.sholawatremik.albumremikterpoular.R.id.play)
      {
        if (this.audioService != null)
        {
          // Play hands the screen's playlist to the service and starts it at the playlist's
          // current index, or 0 without a playlist. Unlike playTrack it does not bind, so it does
          // nothing until a service is connected.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventPrefix();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == com.melrovo.sholawatremik.albumremikterpoular.R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == com.melrovo.sholawatremik.albumremikterpoular.R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == com.melrovo.sholawatremik.albumremikterpoular.R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        // The service is busy with another list or absent, so only the screen's selection moves
        // and the rows are redrawn.
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == com.melrovo.sholawatremik.albumremikterpoular.R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_shuffle)
      {
        if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.audio_shuffle_is_off));
      }
      else if (id == com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_repeat)
      {
        switch (getRepeatModePref())
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * Dispatches a row's context-menu choice by group id, with the item id as the row. An item id of
   * -1 goes to the superclass. Any group handled below returns true even when its conditions fail
   * and nothing happens, because a break leads to the final return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        switch (groupId)
        {
        case 1: 
          // Ringtone, notification and alarm all go through write-settings access first and then
          // the storage permission, carrying codes 1, 2 and 3 through both steps.
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(1, itemId);
              return true;
            }
            requestSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2: 
          if (this.notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(2, itemId);
              return true;
            }
            requestSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3: 
          if (this.alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(3, itemId);
              return true;
            }
            requestSettingsPermission(3, itemId);
            return true;
          }
          break;
        // Shares a text/plain SEND intent built from buildTrackLabel for the chosen row; a missing
        // playlist or item shows a long toast instead.
        case 4: 
          if (this.shareEnabled)
          {
            Intent intent = null;
            if (this.playlist != null)
            {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null)
              {
                String label = buildTrackLabel(selected);
                // An empty label falls back to listening_to with the app's display name.
                String text = label.length() == 0 ? getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.listening_to, ColorUtils.getDisplayName(this, this.accentIndex)) : label;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
              }
              else
              {
                Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        // Downloads the item and then plays it. A play PendingIntent for AudioService carries the
        // row, playlist id, manager prefix, title and a PendingIntent that reloads the saved
        // playlist, and the cache service fires it when the download ends.
        case 11: 
          if (this.playlist != null)
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
            {
              // Each PendingIntent gets a fresh request code, because PendingIntent matching
              // ignores extras, and with flags 0 an earlier one for the same service and action
              // would be reused with its old extras.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = this.playlist;
              String title = selected.title;
              Intent playIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio306496_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty())) {
                playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", title);
              }
              Intent loadIntent = Audio306496_PlaylistManager.newLoadIntent(this, "Audio306496_playlist.json");
              playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (service == null)
              {
                Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              // The connected cache service is called directly; otherwise the same download is
              // requested by a started-service intent with autoplay on.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(selected.uri, false, true, service);
              }
              else
              {
                Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              getEventPrefix();
              getActivityTitleForAnalytics();
              return true;
            }
          }
          break;
        // Queues a download with no autoplay, only for downloadable items that are not live
        // streams.
        case 12: 
          if (this.playlist != null)
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.enqueueDownload(selected.uri);
                return true;
              }
              Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
          break;
        // Cancelling a download needs the connected cache service; there is no intent fallback.
        case 13: 
          if ((this.playlist != null) && (this.audioCacheService != null))
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null)
            {
              this.audioCacheService.cancelDownload(selected.uri);
              return true;
            }
          }
          break;
        case 14: 
        case 15: 
          playTrack(itemId);
          getEventPrefix();
          getActivityTitleForAnalytics();
          return true;
        // Pause (16) and stop (17) act only on the row the service is currently playing from this
        // playlist.
        case 16: 
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
          }
          break;
        case 17: 
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
          }
          break;
        // Resets a row's playback progress to 0. For the playing row the service also seeks to 0;
        // for other rows only the cache service's stored progress is reset. The list is redrawn
        // when anything changed.
        case 18: 
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean changed = false;
            if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
              }
              changed = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        case 19: 
          if (this.playlist != null)
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.deleteCached(selected.uri);
                return true;
              }
              Intent deleteIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
              return true;
            }
          }
          break;
        default: 
          return super.onContextItemSelected(item);
        }
      }
      else if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          selected.type.isLiveStream();
          this.pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Sets up the screen. It inflates the control strip, wires the buttons and the list, restores
   * dialog and status state, reads the one-time auto-play request, and starts or reuses the
   * playlist loading path. Colors come last via applyToolbarTheme(-1).
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.melrovo.sholawatremik.albumremikterpoular.R.string.Audio306496_activity_title);
    ViewStub stub = (ViewStub)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(com.melrovo.sholawatremik.albumremikterpoular.R.layout.music_controls);
      // NO_ID (-1) keeps the id declared in the inflated layout instead of replacing it with one
      // from the stub.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentIndex == -1) {
      this.accentIndex = ColorUtils.getDefaultColor(this);
    }
    // True when the track-info dialog was open or a fetch was in progress at save time; it makes
    // the playlist load use a maximum age of 0.
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The launching intent's auto-play request is read only on a fresh start, so recreating the
    // activity after rotation does not play the track again.
    if (intent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playOnResume = false;
    // If the manager is not loading already, expandable lists are loaded with a 24-hour (86400000
    // ms) maximum age, and other lists are built at once from the four resource arrays.
    if (!Audio306496_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_types, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio306496/playlist_788986_688754_306496";
        Playlist.PlaylistExpander resources = expander.fromResources(this, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_files, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_titles, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_descriptions, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_types);
        resources.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        resources.shuffleMode = getShuffleModePref();
        resources.repeatMode = getRepeatModePref();
        resources.className = getClass().getName();
        this.playlist = resources.build();
        refreshList();
      }
    }
    else
    {
      // The manager is already working, so its broadcast will deliver the playlist. Expandability
      // is recomputed only on a fresh start, and the spinner is shown if an expansion is running.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_types, com.melrovo.sholawatremik.albumremikterpoular.R.array.Audio306496_track_files);
      }
      if (Audio306496_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    applyToolbarTheme(-1);
  }
  
  /**
   * Builds the two managed dialogs: id 2 is the track-info dialog around trackInfoView, and id 3
   * is the indeterminate "getting track info" progress dialog. Each is created once and reused
   * until removeDialog; onPrepareDialog fills it on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(com.melrovo.sholawatremik.albumremikterpoular.R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio306496.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio306496.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog interrupts the fetch and removes the dialog, so its
          // next show starts a fresh one.
          if (Audio306496.this.metadataTask != null)
          {
            Audio306496.this.metadataTask.cancel(true);
            Audio306496.this.metadataTask = null;
            Audio306496.this.pendingItem = null;
            Audio306496.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Inflates the options menu. Share is pinned as an action with its icon, or removed when
   * shareMenuVisible is false. Refresh is kept only for expandable playlists, and a spinner
   * requested before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.melrovo.sholawatremik.albumremikterpoular.R.menu.audio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(com.melrovo.sholawatremik.albumremikterpoular.R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.melrovo.sholawatremik.albumremikterpoular.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(com.melrovo.sholawatremik.albumremikterpoular.R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(com.melrovo.sholawatremik.albumremikterpoular.R.id.refresh);
      if (this.progressWhenReady) {
        startRefreshing();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(com.melrovo.sholawatremik.albumremikterpoular.R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // The fetch is interrupted and the service reference dropped, so late callbacks find no task
    // or service.
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Handles the options menu. The two shuffle items leave handled false, so after setting the mode
   * they are also passed to the superclass; the repeat items count as handled only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // This item always reports that there is no current track.
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.goto_current_track: 
      Toast.makeText(this, com.melrovo.sholawatremik.albumremikterpoular.R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.refresh: 
      // The scroll position is saved before expanding, so refreshList can restore it when
      // PLAYLIST_EXPANDED arrives.
      savePosition();
      expandPlaylist();
      getEventPrefix();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.share: 
      String text = "";
      // The service's current track is preferred, with the URL appended for external items.
      // Otherwise the playlist's current item is used. An empty result falls back to the app's
      // display name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        // Example: now-playing "Song" gives listening_to formatted with "Song". A shareable
        // current item then adds a space and its uri. The no_track placeholder is never shared.
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.no_track)))) {
          text = getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildTrackLabel(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.listening_to, ColorUtils.getDisplayName(this, this.accentIndex)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case com.melrovo.sholawatremik.albumremikterpoular.R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position is saved each time the screen leaves the foreground.
    savePosition();
    this.retainingInstance = false;
  }
  
  /**
   * Fills the managed dialogs before each show. For id 2 each section (title, artist, album, year,
   * stream data, description) is shown with its heading and divider only when its text is
   * non-empty. For id 3 the metadata fetch for pendingItem starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.title_text);
        if (titleView != null) {
          // An empty title shows track_has_no_title instead of a blank line.
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.scrollview);
            if (scrollView != null) {
              // The saved scroll offset is applied in a posted runnable, after the description has
              // been laid out; an immediate scrollTo could happen before the content has any
              // height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio306496.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
      }
    }
    else if (id == 3)
    {
      AudioItem item = this.pendingItem;
      if (item != null)
      {
        // A live stream is fetched only when its url differs from lastHtml; otherwise the dialog
        // opens at once with an empty result and only the item title.
        if (item.type.isLiveStream())
        {
          if (isNewUrl(item.uri))
          {
            this.pendingItem = item;
            StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);
            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
            this.metadataTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ParsedResult.empty());
          return;
        }
        this.pendingItem = item;
        FileTrackInfoCallback callback = new FileTrackInfoCallback(this, item);
        // Assets open from the playlist folder. Example: folder F and uri a.mp3 give F/a.mp3, and
        // an empty folder leaves just a.mp3. When the playlist is missing, this screen's default
        // folder is used.
        if (item.isAsset())
        {
          AssetMetadataTask task = new AssetMetadataTask(callback);
          this.metadataTask = task;
          try
          {
            String url = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : "Audio306496/playlist_788986_688754_306496";
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException exception)
          {
            exception.printStackTrace();
            this.metadataTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new AssetLoadFailure(this, item));
            }
            return;
          }
        }
        FileMetadataTask task = new FileMetadataTask(callback);
        this.metadataTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // Without a pending item, as when the dialog is restored with nothing to fetch,
      // TrackInfoUnavailable is posted.
      if (this.handler != null) {
        this.handler.post(new TrackInfoUnavailable(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; the repeat check
   * defaults to off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(com.melrovo.sholawatremik.albumremikterpoular.R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? com.melrovo.sholawatremik.albumremikterpoular.R.id.shuffle_mode_off : com.melrovo.sholawatremik.albumremikterpoular.R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(com.melrovo.sholawatremik.albumremikterpoular.R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = com.melrovo.sholawatremik.albumremikterpoular.R.id.repeat_mode_off;
        switch (getRepeatModePref())
        {
        case ONE_TRACK: 
          checkedId = com.melrovo.sholawatremik.albumremikterpoular.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = com.melrovo.sholawatremik.albumremikterpoular.R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Finishes the storage-permission step. Codes 1, 2 and 3 set ringtone types 1, 2 and 4 for
   * pendingIndex, but only when the first result is 0 (granted). The pending request is cleared
   * afterwards in all cases.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingIndex = -1;
  }
  
  /**
   * Returning to an expandable list checks the manager: an EXPANDED status expands again, and a
   * SAVED status reloads the saved file with a 24-hour maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio306496_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained across a configuration change; onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves dialog, fetch and status state for onCreate to restore. The dialog's scroll offset is
   * read only while it is showing; otherwise the last stored value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type is read again each time the screen becomes visible.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and flag 1 (BIND_AUTO_CREATE), so the service is created if
    // needed; the two flags prevent a second bind while one is pending.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, 1);
    }
    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so registrations stay balanced.
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // The controls show the idle state until playerConnection delivers the service and refreshes
    // them again.
    refreshControls();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved when the screen stops, unless the manager is already saving.
    if ((this.playlistExpandable) && (!Audio306496_PlaylistManager.isSaving(this))) {
      savePlaylistState();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // A pending bind is unbound as well, since bindService registered the connection even before
    // it connected.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshing();
  }
  
  /**
   * A background color other than -1 paints the control strip; the foreground color always goes to
   * applyToolbarTheme, where -1 means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(com.melrovo.sholawatremik.albumremikterpoular.R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(com.melrovo.sholawatremik.albumremikterpoular.R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies the playlist manager's results. Loaded and expanded lists replace the screen's
   * playlist, take the stored modes and are synced into the service and the list. A list that
   * fails to load starts an expansion. An expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean updateService = true;
        // Decided before the playlist is replaced: the service takes the new list only when it has
        // none or its list matches the old one, so a service playing another screen's list is left
        // alone.
        if ((Audio306496.this.audioService == null) || ((Audio306496.this.audioService.getPlaylist() != null) && (!Audio306496.this.audioService.getPlaylist().matches(Audio306496.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio306496.this.getRepeatModePref();
        Playlist.ShuffleMode shuffleMode = Audio306496.this.getShuffleModePref();
        Playlist loaded = Audio306496_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          Audio306496.this.playlist = loaded;
          Audio306496.this.playlist.repeatMode = repeatMode;
          Audio306496.this.playlist.shuffleMode = shuffleMode;
          Audio306496.this.syncPlaylistWithService(Audio306496.this.playlist);
          Audio306496.this.refreshList();
          Audio306496.this.updateModeIndicators();
          // A loaded list is saved back and the controls refreshed, with the blink resumed if the
          // service is paused on it.
          Audio306496.this.savePlaylistState();
          if (updateService)
          {
            Audio306496.this.audioService.setPlaylist(Audio306496.this.playlist);
            Audio306496.this.audioService.startIndex = 0;
          }
          Audio306496.this.refreshControls();
          if ((Audio306496.this.audioService != null) && (Audio306496.this.isPlayingCurrentPlaylist()) && (Audio306496.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio306496.this.startBlinking();
          }
        }
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio306496.this.expandPlaylist();
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((Audio306496.this.audioService == null) || ((Audio306496.this.audioService.getPlaylist() != null) && (!Audio306496.this.audioService.getPlaylist().matches(Audio306496.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio306496.this.getRepeatModePref();
        Playlist.ShuffleMode shuffleMode = Audio306496.this.getShuffleModePref();
        Playlist expanded = Audio306496_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          Audio306496.this.playlist = expanded;
          Audio306496.this.playlist.repeatMode = repeatMode;
          Audio306496.this.playlist.shuffleMode = shuffleMode;
          Audio306496.this.syncPlaylistWithService(Audio306496.this.playlist);
          Audio306496.this.refreshList();
          Audio306496.this.updateModeIndicators();
          if (updateService)
          {
            Audio306496.this.audioService.setPlaylist(Audio306496.this.playlist);
            Audio306496.this.audioService.startIndex = 0;
          }
        }
        // The spinner stops even when the manager's slot is empty.
        Audio306496.this.stopRefreshing();
        return;
      }
      if ((!"com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.melrovo.sholawatremik.albumremikterpoular.Audio306496.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status name.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio306496.this.stopRefreshing();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Turns AudioService broadcasts into control updates. Every broadcast is ignored unless the
   * service plays this screen's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio306496.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
        intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title with the pause button and zeroed progress. Stopped resets
        // progress and clears a real title to blank. Playing reruns refreshControls, which
        // restarts the progress loop. Paused starts the blink. All rows are then redrawn for their
        // state marks.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (Audio306496.this.audioService != null) {
            Audio306496.this.setTrackTitle(Audio306496.this.audioService.getNowPlayingText());
          }
          Audio306496.this.updatePlayControls(true);
          Audio306496.this.stopBlinking();
          if (Audio306496.this.seekBar != null) {
            Audio306496.this.seekBar.setProgress(0);
          }
          Audio306496.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Audio306496.this.resetProgress();
          Audio306496.this.updatePlayControls(false);
          Audio306496.this.stopBlinking();
          if ((Audio306496.this.statusText != null) && (!Audio306496.this.statusText.equals(Audio306496.this.getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.no_track)))) {
            Audio306496.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Audio306496.this.refreshControls();
          Audio306496.this.updatePlayControls(true);
          Audio306496.this.stopBlinking();
          break;
        case Paused: 
          Audio306496.this.updatePlayControls(false);
          Audio306496.this.startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = Audio306496.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio306496.this.seekBar != null)
        {
          // A missing position extra is read as 0.
          int position = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
          Audio306496.this.seekBar.setProgress(position);
          Audio306496.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. A non-empty text arriving while the service is stopped
        // blanks the title instead, unless it currently reads no_track.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio306496.this.audioService != null) && (Audio306496.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio306496.this.statusText != null) && (!Audio306496.this.statusText.equals(Audio306496.this.getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio306496.this.getString(com.melrovo.sholawatremik.albumremikterpoular.R.string.no_track);
        }
        Audio306496.this.setTrackTitle(text);
        return;
      }
      if ((!"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)) && ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)))
      {
        // An error message replaces the track title; a broadcast without one changes nothing.
        String message = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio306496.this.setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache state of every playlist item in line with the cached files and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * The activity whose playlist and services are reconciled; it must be set before execute,
     * because doInBackground reads everything through it.
     */
    Audio306496 audio;
    
    /**
     * Runs off the main thread. It walks the playlist, adjusts each item's entry in the cache
     * service and returns whether anything changed. The loop checks isCancelled on each pass, so a
     * cancel from onStop stops it between items.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.audio.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.audio.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isStorageAvailable();
        boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
        // With a player service, the task also reconciles play states. Without one, only the
        // cached and downloaded states are checked.
        if (this.audio.audioService != null)
        {
          boolean samePlaylist = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
          // When the service holds another playlist, playingItem is AudioItem.empty() and
          // samePlaylist is false, so no row receives a playing state below.
          AudioItem playingItem = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.audio.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.audio.playlist.getItem(i);
            if (track != null)
            {
              String url = track.uri;
              boolean isPlayingTrack = track.isSameAs(playingItem);
              if (this.audio.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  // A cached item stays cached only while caching is on and its file still exists.
                  // Otherwise its cached flag is cleared.
                  if (!((cacheEnabled) && (this.audio.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.audio.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download is marked cached when its file is present, or set back to NONE
                  // when it is not. Either way the rows need a redraw.
                  if ((cacheEnabled) && (this.audio.isCachedFileAvailable(cacheItem.fileName))) {
                    this.audio.audioCacheService.setItemFlag(url, true);
                  } else {
                    this.audio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, queued items are handed to the download queue, but only
                // downloadable items that are not live streams.
                if ((preloadEnabled) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                    this.audio.audioCacheService.enqueueDownload(track.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isPlayingTrack)))
                {
                  this.audio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while the service plays, or PAUSED
              // while it is paused; in any other service state its entry is left as it is.
              if ((samePlaylist) && (isPlayingTrack))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (this.audio.audioService.isPlaying())
                {
                  if (this.audio.audioService.isStreaming())
                  {
                    service = this.audio.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = this.audio.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.audio.audioService.isPaused()) {
                    continue;
                  }
                  service = this.audio.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service, only the cached-flag rules apply; play states are not touched.
          int count = this.audio.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.audio.playlist.getItem(i);
            if (track != null)
            {
              String url = track.uri;
              if (this.audio.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  if ((cacheEnabled) && (this.audio.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.audio.audioCacheService.setItemFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (this.audio.isCachedFileAvailable(cacheItem.fileName))) {
                    this.audio.audioCacheService.setItemFlag(url, true);
                  } else {
                    this.audio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.audio.playlist != null)
      {
        AudioCacheService service = this.audio.audioCacheService;
      }
      // The Boolean tells onPostExecute whether the rows need a redraw.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Runs on the main thread. The list is redrawn only when the task was not cancelled, something
     * changed and the activity still has its list view.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.audio.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
