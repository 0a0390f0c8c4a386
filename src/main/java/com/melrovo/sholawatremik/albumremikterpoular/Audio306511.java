/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and seek requests to a bound AudioService, mostly by starting that
 * service with action intents. Service state comes back as local broadcasts to
 * AudioServiceReceiver, which updates the title, seek bar, time labels and play/pause buttons, and
 * a one-second runnable polls the position while playing. Expandable lists are loaded, expanded
 * and saved by a separate playlist manager service, whose broadcasts replace the playlist field.
 * Binding and all receivers are set up in onStart and torn down in onStop, so audioService may be
 * null or stale in any handler.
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

/**
 * Acts as click listener for the control bar and for playlist rows, and builds each row's context
 * menu, so onClick dispatches on view id and onContextItemSelected dispatches on menu group id.
 */
public class Audio306511 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabledByDefault = true;
  /**
   * Shared by all instances; isParentReachable asks it whether up navigation can reach a parent
   * screen.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set from the toolbar swatch and painted on the control bar; a background color of -1 is
   * ignored, so this keeps its earlier value.
   */
  private int controlsBackgroundColor;
  /**
   * Last text passed to setTrackTitle. Compared with the no_track string to decide whether a title
   * may be replaced, and saved across recreation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set only by cacheServiceConnection. When it is null, most cache actions fall back to starting
   * AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Every receiver in this class is registered and unregistered through this manager, so only
   * in-process broadcasts reach them.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop; its results redraw the list through onPostExecute.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated when dialog 2 is created; onPrepareDialog fills its child views and
   * onSaveInstanceState reads the scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, saved on rotation and set back to 0 whenever fresh
   * info is shown.
   */
  int trackInfoScrollY;
  /**
   * Contents of the track info dialog. Filled by fillTrackInfo or the metadata callback, read by
   * onPrepareDialog, and put in the saved state so the dialog text survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; while non-null it is parcelled into the saved state, and
   * onCreate treats a restored value as a pending track info request.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared when results arrive.
   */
  MetadataTask trackInfoTask;
  /**
   * shouldFetchStreamInfo refuses any URL equal to this value. Volatile because it may be read
   * outside the main thread, and kept in the saved state.
   */
  volatile String lastBad7Html;
  /**
   * True when the list must come from the playlist manager rather than straight from resource
   * arrays; it turns on saving in onStop and reloading in onRestart.
   */
  private boolean playlistIsExpandable;
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, or null when the menu has not been created or has no refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
   * spinner once it finds the item.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be open; both dialog buttons and cancel clear it.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It may be a different object from the service's list, so code
   * compares the two with matches rather than by identity.
   */
  private Playlist playlist;
  /**
   * Dropped when the cache service disconnects.
   */
  private PendingOperation cacheMonitor;
  /**
   * View references looked up lazily with findViewById; onStop clears seekBar and trackTitleText
   * so they are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unset; onCreate replaces it with ColorUtils' default, which the share fallback text
   * later names.
   */
  int colorId = -1;
  /**
   * Keep a ringtone request alive across permission prompts; -1 means no request. Request types 1,
   * 2 and 3 become sound types 1, 2 and 4 when setSound runs.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use and reused by showToast.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyThemeColors, which onCreate calls with -1, and again when the toolbar
   * swatch is ready.
   */
  private int controlColor = -536870913;
  private int inactiveIndicatorColor = -536870913;
  /**
   * audioServiceBound is true after connection; bindingAudioService marks a bindService call in
   * flight. Together they stop onStart from binding twice and tell onStop whether to unbind.
   */
  private boolean audioServiceBound = false;
  private boolean bindingAudioService = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Current phase of the blinking time label while paused.
   */
  private boolean timeTextHidden = false;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it run
   * there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService; onStart binds it and onStop unbinds it.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    // The framework calls this on the main thread once bindService succeeds; it adopts or pushes
    // the playlist and consumes any pending auto play.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is taken from the binder's serviceReference. Everything below runs on each new
      // connection, so it must tolerate a service that already plays something.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      updateServiceUi();
      isProgressTracing();
      // A service that is paused on this list resumes the blinking time label right away, so
      // reconnecting during a pause looks the same as before.
      if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startTimeBlink();
      }
      if (playlist != null && audioService != null)
      {
        // If the service already holds a list that matches this one, the activity adopts the
        // service's object so both share one current index and order. An empty or missing service
        // list is replaced with this screen's list. A non-empty list that does not match is left
        // alone.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            // startIndex is reset to 0 whenever a playlist is handed to the service, as at every
            // other hand-over in this class.
            audioService.startIndex = 0;
            audioService.setAutoPlay(isCacheTracing());
            isCacheTracing();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(isCacheTracing());
        }
        isCacheTracing();
        // A track index from the launching intent wins over the first-track flag. Both are cleared
        // so auto play happens at most once per launch.
        // Playback starts only while the service is stopped or paused on another playlist.
        boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
        // For example, a stopped service lets the track play. A service paused on this same list
        // gives canStart false, so a paused session is not restarted.
        if (autoPlayTrack >= 0)
        {
          if (canStart)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
        }
        else if (autoPlayFirstTrack)
        {
          if (canStart)
            playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
      // Indicators are refreshed from preferences even when no playlist exists yet.
      updateModeIndicators();
    }

    // Only the bound flag drops; audioService keeps its old reference, and playTrack binds again
    // when it sees the flag false.
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService; on connect it sets the active data file and preloads this
   * screen's cache file before anything else queries the service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preload("Audio306511_cache.dat");
      isCacheTracing();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The monitor belongs to the lost connection, so it is dropped along with it.
      cacheMonitor = null;
      isCacheTracing();
    }
  };
  // Toggles the visibility of the current time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeText != null)
      {
        TextView view;
        int visibility;
        // Each run flips the label's visibility, so the time is visible on every other tick;
        // timeTextHidden records which phase is current.
        if (timeTextHidden)
        {
          view = currentTimeText;
          visibility = View.VISIBLE;
        }
        else
        {
          view = currentTimeText;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        timeTextHidden = !timeTextHidden;
      }
    }
  });
  /**
   * Polls the service once a second. It reschedules itself only while the service reports playing,
   * so it stops by itself on pause or stop and also stops when seekBar is null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position, so the label shows 0:00 instead of a formatted
          // time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(Audio306511.this.progressUpdater, 1000L);
          }
          return;
        }
        isProgressTracing();
      }
    }
  };

  /**
   * Builds the share sentence for a track. A non-empty title gains a parenthesised list of
   * whichever of artist, album and year are set: title T, artist A and year Y give "T (A, Y)", and
   * album B alone gives "T (B)". A shareable URI is appended after a space. Without a title, the
   * bare URI is used. The result is always wrapped in the listening_to string.
   */
  private String getShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          // With an artist, album and year follow after commas; without one, the first present
          // field follows the opening parenthesis directly, so no leading comma appears.
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // Reached only when the title is missing or empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Sets a sound only once WRITE_EXTERNAL_STORAGE is granted; checkSelfPermission returns 0 when
   * granted. The pending fields are stored first because a permission answer arrives later.
   * requestType is used as the request code so onRequestPermissionsResult can tell which sound was
   * asked for.
   */
  private void setSoundWithPermission(int requestType, int index)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the system says a rationale is due, the explanation dialog comes first and the
      // request is made only from its positive button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -2 is the negative button and -1 the positive one. Negative or any other value drops
            // the pending request, and positive asks the system using pendingRequestType as the
            // request code.
            switch (which)
            {
              case -2:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
              case -1:
                ActivityCompat.requestPermissions(Audio306511.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                return;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // Request types map to setSound types 1, 2 and 4, the values getSoundTypeName names ringtone,
    // notification sound and alarm sound; unknown types do nothing.
    switch (requestType)
    {
      case 1:
        setSound(index, 1);
        break;
      case 2:
        setSound(index, 2);
        break;
      case 3:
        setSound(index, 4);
        break;
      default:
        break;
    }
    // Cleared whether or not a sound was set, since this request is finished.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
   * through; onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0 while
   * a track info dialog is being restored. The outcome comes back to PlaylistManagerReceiver as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.LOAD", null, this, Audio306511_PlaylistManager.class);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306511_playlist.json");
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog fields for a live stream. Artist, album and year are always cleared here, and
   * the description always comes from the item.
   */
  private void fillTrackInfo(AudioItem item, ParsedResult info)
  {
    String shoutcast;
    // info is compared by reference with ParsedResult.empty(), so only a different object counts
    // as real stream data.
    if (info != null && info != ParsedResult.empty())
    {
      String separator = System.getProperty("line.separator");
      // A stream song title is appended after a blank line: item title R and song S give R, two
      // line separators, then S.
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // A non-zero status selects the online text; listener counts and bitrate follow, one per
      // line.
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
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
   * Swaps the progress dialog for the info dialog. Task and item are cleared first so a later save
   * no longer records a pending fetch. The dialog work is posted to the main-thread handler, so
   * callers need not be on that thread.
   */
  void showTrackInfo(final AudioItem item, final ParsedResult info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info dialog is shown, so the two never
          // stack.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          shouldFetchStreamInfo(item.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE tints the button with the active control color and leaves the icon as it is;
   * SEQUENTIAL and any other mode restore the plain shuffle icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveIndicatorColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to both the activity's list and the service's list, then saves it and
   * updates the button. Menu callers pass a null message, so no toast appears for them.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service list is shuffled only when no local list exists or hasSameOrder reports a
      // different order. A list already in the local order is not shuffled a second time.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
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
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * OFF and unknown modes get the inactive tint; ONE_TRACK and ALL_TRACKS get controlColor, and
   * ONE_TRACK is told apart by the repeat-one icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveIndicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      // The final filter decides the tint that is shown.
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes a repeat mode to the service, then to the local list, then saves it under REPEAT_MODE
   * so getRepeatMode returns it on the next launch.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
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
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument; back or an
   * outside touch goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows only while playing and the service holds this screen's list; otherwise play shows.
   * When both views exist, exactly one of them is visible.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  // Debug hooks; their results are not used.
  private static boolean isStateTracing()
  {
    return true;
  }

  private static boolean isTextTracing()
  {
    return true;
  }

  private static boolean isProgressTracing()
  {
    return false;
  }

  private static boolean isCacheTracing()
  {
    return false;
  }

  /**
   * False without a cache service or a file name; otherwise checks whether a file exists at the
   * path the cache service gives for that name.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null URL is never fetched.
   */
  private boolean shouldFetchStreamInfo(String url)
  {
    return url != null && !url.equals(lastBad7Html);
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * Used when Settings.System.canWrite is false. The positive button opens the system
   * write-settings screen for this package with request code 50, and onActivityResult resumes the
   * request from there. The other outcomes drop the pending request.
   */
  private void requestWriteSettingsPermission(int requestType, int index)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -2:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
          case -1:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
            Audio306511.this.startActivityForResult(intent, 50);
            return;
          }
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands newPlaylist to the service while keeping its position on the playing track. If the
   * service list is another object that does not match newPlaylist, the method returns and the
   * service keeps its list. When the service has no list, newPlaylist is set without any index
   * transfer.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        // The same list object needs no index transfer; only the player state is copied.
        if (!current.isSameObject(playlist))
        {
          if (!current.matches(newPlaylist))
          {
            return;
          }
          int index = current.getCurrentIndex();
          // If the service list's own index still points at the playing item, that index is
          // reused. Otherwise the item is searched in newPlaylist, first as an item and then by
          // URI. For example, a service at index 3 whose item matches keeps 3, while a stale index
          // leads to a lookup.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1)
              {
                index = newPlaylist.indexOf(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves newPlaylist's own current index unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the state lets views of the new list show whether it is playing, paused or
        // stopped.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the text of the last one instead of creating
   * another; empty or null messages show nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means the control color comes from the toolbar theme's primary text color, and
   * stays unchanged if that theme is missing. The inactive color is then derived from the theme
   * and the control color, and both are applied to every control view that exists.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
        this.controlColor = color;
      }
    }
    else
    {
      this.controlColor = color;
    }
    // Starts equal to the control color, so without a toolbar theme the indicators share the
    // active color.
    inactiveIndicatorColor = this.controlColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      inactiveIndicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.controlColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null)
    {
      title.setTextColor(this.controlColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(this.controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
    {
      next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(this.controlColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index names an item,
   * the item is not a live stream, and a ringtone is set only on a device with telephony. The work
   * itself goes to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver. Each
   * failed check shows a toast and stops.
   */
  private void setSound(int index, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the view up on first use and silently does nothing if the layout lacks it.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeText == null)
    {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null)
    {
      totalTimeText.setText(text);
    }
  }

  /**
   * Marks index current and plays it, but only when the adapter has that row and the service
   * exists. The play intent carries TRACK_INDEX. If the service is not bound, the same intent is
   * used to bind; flag 1 is Context.BIND_AUTO_CREATE. recyclerView must already exist.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the view makes updateServiceUi treat the title as unset and refresh it from the
      // service.
      trackTitleText = null;
      if (!audioServiceBound)
      {
        bindingAudioService = true;
        bindService(intent, audioServiceConnection, 1);
        return;
      }
      updateServiceUi();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeText == null)
    {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null)
    {
      currentTimeText.setText(text);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types to names: 1 ringtone, 2 notification sound, 4 alarm sound. Any other value
   * throws IllegalArgumentException, so callers pass only these three.
   */
  private String getSoundTypeName(int type)
  {
    int nameId;
    if (type != 4)
    {
      switch (type)
      {
        case 1:
          nameId = R.string.ringtone;
          break;
        case 2:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * statusText is updated even when the view is missing, so later comparisons and the saved state
   * see the latest title.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleText == null)
    {
      trackTitleText = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleText != null)
    {
      trackTitleText.setText(title);
    }
  }

  /**
   * Registers a playlist descriptor built with the current shuffle and repeat modes with the
   * manager, then sends EXPAND with the resource arrays for files, titles, descriptions and types
   * and asks for the result to be saved. The spinner started here stops on PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio306511_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio306511/playlist_788986_688754_306511";
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio306511_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306511_track_files);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306511_track_titles);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306511_track_descriptions);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306511_track_types);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306511_playlist.json");
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and later swaps the list into it. Then it scrolls to the
   * row saved by saveListState and consumes any pending auto play with the same
   * stopped-or-paused-elsewhere rule used on service connection. Does nothing before onCreate sets
   * recyclerView.
   */
  private void updatePlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio306511));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences(0) is this activity's private file; it is separate from getPrefs, which holds
    // the modes.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean isCurrent = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayFirstTrack)
        {
          return;
        }
        boolean isCurrent = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
        {
          playTrack(0);
        }
      }
      autoPlayFirstTrack = false;
    }
  }

  /**
   * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name wins; valueOf throws IllegalArgumentException if the stored text is not a
   * RepeatMode name. The fallbacks to the playlist, the service and then OFF apply only when
   * preferences are null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    else
    {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        return playlist.repeatMode;
      }
      if (audioService != null)
      {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default; an unknown stored name makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else
    {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, the player state and the current track;
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is stored
   * instead. Nothing is saved before the layout manager exists.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Most UI updates and broadcasts apply only when this is true, which means the service exists
   * and holds a list matching this screen's.
   */
  private boolean isCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before API 23 WRITE_SETTINGS has no runtime grant, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager is counted as telephony present.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Replaces the refresh item's view with a progress layout. If the menu does not exist yet, the
   * request is remembered so onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressWhenActionReady = pending;
  }

  /**
   * Zeroes the bar and the label; used when playback stops.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Restores the plain refresh item and drops any remembered spinner request.
   */
  private void stopRefreshProgress()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Redraws the control bar from the service. When the service holds this list, the seek bar range
   * becomes the track duration, the title is refreshed only if unset or "no track", time labels
   * are filled, polling resumes while playing, and a seek listener is installed. Otherwise every
   * control is reset to an idle no-track state and the list is redrawn.
   */
  private void updateServiceUi()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (audioService != null && isCurrentPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          this.seekBar.setMax(audioService.getDuration());
          // A title already shown, for example an error message, is kept; only a missing view or
          // the "no track" text is replaced.
          if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          // A duration of -1 is shown as 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying())
          {
            this.seekBar.postDelayed(progressUpdater, 1000L);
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
            // Only user drags seek; progress set by code also calls this listener, and the
            // fromUser check keeps those calls from seeking.
            if (fromUser && audioService != null)
            {
              if (isCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      // The list is redrawn so its rows show the idle state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.action.SAVE", null, this, Audio306511_PlaylistManager.class);
    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306511_playlist.json");
    Audio306511_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTimeBlink()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  private void stopTimeBlink()
  {
    if (blinkTimer != null && currentTimeText != null)
    {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative row indexes are ignored.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
   * and its item id carries the track index, which onContextItemSelected reads back. The ringtone
   * entry also needs a device with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio306511_activity_title);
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

  /**
   * Parent screens come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Delegates to the shared parentChecker with the "material" key.
   */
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

  /**
   * Code 50 comes back from the write-settings screen. If the permission is now granted and a
   * request is pending, setSoundWithPermission resumes it, and may still ask for storage
   * permission; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestType != -1 && pendingTrackIndex != -1)
        {
          setSoundWithPermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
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
   * Control bar actions reach the service as intents rather than direct calls. Prev and next on a
   * list the service is not playing only move this list's index and redraw it. Shuffle toggles
   * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The playlist is handed over before playing, so the play button always plays this
          // screen's list, from its current index or from 0 without one.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          // Pause and stop do nothing when the service is not connected.
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isCurrentPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isCurrentPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // Reads the saved mode rather than the list's own field, so the toggle follows what the
          // indicator shows.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Each step also shows a toast naming the new mode.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * itemId carries the track index; -1 goes to super. Group 6 opens progress dialog 3, and
   * onPrepareDialog starts the fetch. Groups 1 to 3 check write-settings permission before storage
   * permission. Groups 11 to 19 are cache and playback actions.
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
        Intent shareIntent = null;
        boolean positionReset = false;
        // A labelled break leaves the outer switch and returns true at the end; a plain break in
        // the inner switch records analytics and then returns true.
        groups:
        switch (groupId)
        {
          case 1:
            if (ringtoneEnabled)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationSoundEnabled)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmSoundEnabled)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareTrackEnabled)
            {
              if (this.playlist != null)
              {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null)
                {
                  String text = getShareText(track);
                  // An empty text falls back to a listening_to message naming the display name for
                  // colorId.
                  String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorUtils.getDisplayName(this, colorId)) : text;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null)
              {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          default:
          {
            Intent cacheIntent;
            Intent controlIntent;
            switch (groupId)
            {
              // Download and play: builds a PendingIntent that plays this track through
              // AudioService and carries a load intent for the saved playlist, then asks the cache
              // to download the track with that intent as its autoplay action. The cache service
              // is called directly when bound, otherwise through a DOWNLOAD intent.
              case 11:
                if (this.playlist != null)
                {
                  AudioItem track = this.playlist.getItem(itemId);
                  if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                  {
                    // Separate request codes from RequestCodes.next keep the two PendingIntents
                    // apart, since the system reuses PendingIntents whose request codes and
                    // intents are equal.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                      playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio306511_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                      playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio306511_PlaylistManager.createLoadIntent(this, "Audio306511_playlist.json");
                    playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null)
                    {
                      if (audioCacheService != null)
                      {
                        audioCacheService.download(track.uri, false, true, service);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", track.uri);
                      downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", service);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              // Queues a download without autoplay, for downloadable tracks that are not live
              // streams.
              case 12:
                if (this.playlist != null)
                {
                  AudioItem track = this.playlist.getItem(itemId);
                  if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.enqueueDownload(track.uri);
                      return true;
                    }
                    cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", track.uri);
                    cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break groups;
              // Cancelling needs a bound cache service; without one nothing happens.
              case 13:
                if (this.playlist != null && audioCacheService != null)
                {
                  AudioItem track = this.playlist.getItem(itemId);
                  if (track != null)
                  {
                    audioCacheService.cancelDownload(track.uri);
                    return true;
                  }
                }
                break groups;
              case 14:
              case 15:
                playTrack(itemId);
                break;
              // Pause and stop act only when the chosen row is the current track of the list the
              // service is playing.
              case 16:
                if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(controlIntent);
                  return true;
                }
                break groups;
              case 17:
                if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(controlIntent);
                  return true;
                }
                break groups;
              // Resets playback position: a current track is also sought to 0 in the service, and
              // the cache's saved progress for the URI is zeroed. The list is redrawn only when
              // something was reset.
              case 18:
                if (audioService != null && this.playlist != null)
                {
                  if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                  {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                      audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    }
                    positionReset = true;
                  }
                  else if (audioCacheService != null)
                  {
                    audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    positionReset = true;
                  }
                  if (positionReset)
                  {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              // Deletes the cached copy, directly when bound or through a DELETE intent.
              case 19:
                if (this.playlist != null)
                {
                  AudioItem track = this.playlist.getItem(itemId);
                  if (track != null)
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.deleteCached(track.uri);
                      return true;
                    }
                    cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", track.uri);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break groups;
              default:
                return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      }
      else if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null)
        {
          track.type.isLiveStream();
          trackInfoItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the controls and list, restores saved dialog and status state, and then either builds
   * the playlist at once or starts or joins an asynchronous load through the playlist manager.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio306511_activity_title);
    // The control bar is inflated from a ViewStub; an inflated id of -1 (View.NO_ID) leaves the
    // root with the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    // The layout must contain this view; later code calls recyclerView.getAdapter without null
    // checks.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (colorId == -1)
    {
      colorId = ColorUtils.getDefaultColor(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      // A restored GettingTrackInfo item also counts as restoring track info, which changes the
      // load age below.
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBad7Html = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
      {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // Intent extras are read only on first creation, so a rotation does not replay auto play.
    if (intent != null && bundle == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;
    // With the manager idle, this activity decides how the list is built. Expandable
    // lists load asynchronously through the manager service. Others are built at once from the
    // resource arrays.
    if (!Audio306511_PlaylistManager.isLoading(this))
    {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio306511_track_types, R.array.Audio306511_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        // A normal start passes a maximum age of one day; a restored info dialog passes 0.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio306511/playlist_788986_688754_306511";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio306511_track_files, R.array.Audio306511_track_titles,
            R.array.Audio306511_track_descriptions, R.array.Audio306511_track_types);
        loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.className = getClass().getName();
        playlist = loaded.build();
        updatePlaylistView();
      }
    }
    else
    {
      // The manager is already busy, so only the flags are recomputed on a fresh start, and the
      // spinner is shown if it is expanding.
      if (bundle == null)
      {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio306511_track_types, R.array.Audio306511_track_files);
      }
      if (Audio306511_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may replace them
    // later.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
   * fetched; other ids go to super.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling the progress dialog stops the fetch and removes the dialog so it is built
            // fresh next time.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is pinned to the action bar when sharing is on. The refresh item is kept only
   * when needRefreshAction is set, and any remembered spinner request starts now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
      {
        startRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata fetch and drops the service reference before the activity goes
   * away.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved before expanding, so updatePlaylistView can scroll back to it
      // when the new list arrives.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat menu entries act only when a playlist exists; otherwise the item goes to super.
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Shares the service's now-playing text plus a shareable URI when the service has a track;
      // otherwise the current playlist item's share text; otherwise a fallback naming the display
      // name for colorId.
      case R.id.share:
      {
        String text = "";
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.hasShareableUri())
          {
            if (text.length() > 0)
            {
              text = text + " ";
            }
            text = text + current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = getShareText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorUtils.getDisplayName(this, colorId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Saves the list state on every pause so the scroll position and current track survive leaving
   * the screen.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * For dialog 2, fills each section and hides its heading, divider and text when the value is
   * empty. For dialog 3, starts fetching info for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout; it is restored only when a description
            // is shown.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams use LiveStreamInfoTask, unless the URL equals lastBad7Html, in which case
        // the info dialog opens at once with empty stream data.
        if (item.type.isLiveStream())
        {
          if (shouldFetchStreamInfo(item.uri))
          {
            this.trackInfoItem = item;
            LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new Audio306511RemoteInfoCallback(this, item));
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ParsedResult.empty());
          return;
        }
        this.trackInfoItem = item;
        // Replaces the progress dialog with info from the file's metadata, falling back to the
        // item's title when the metadata has none.
        MetadataTask.MetadataCallback listener = new MetadataTask.MetadataCallback()
        {
          @Override
          public void metadataTaskResults(MetadataResult result)
          {
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
            trackInfoTitle = result.getTitle() != null && result.getTitle().length() > 0 ? result.getTitle() : item.title;
            trackInfoAlbum = result.getAlbum();
            trackInfoArtist = result.getArtist();
            trackInfoYear = result.getYear();
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          trackInfoTask = assetTask;
          try
          {
            String fileName = item.uri;
            // Asset path: folder F and uri t give "F/t"; an empty or null folder leaves just the
            // uri.
            String folder = playlist != null ? playlist.folder : "Audio306511/playlist_788986_688754_306511";
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            this.trackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  Toast.makeText(Audio306511.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }
        // Items that are neither live streams nor assets are read by URI with FileMetadataTask.
        FileMetadataTask fileTask = new FileMetadataTask(listener);
        trackInfoTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // With no item the progress dialog has nothing to wait for, so it is removed.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes; a repeat mode other
   * than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the request types from setSoundWithPermission; grantResults[0] of 0
   * means granted. Pending values are cleared for every code, including those passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable lists, an EXPANDED manager status starts a new expand, and a SAVED status
   * reloads with a maximum age of one day.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistIsExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio306511_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that this instance is being kept for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog scroll offset is read live from the view, so the restored dialog reopens at the
   * same place.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBad7Html);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds with the START action when neither bound nor binding, registers the three receivers if
   * they are missing, then redraws the controls; before the connection arrives that redraw shows
   * the idle state.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!audioServiceBound && !bindingAudioService)
    {
      bindingAudioService = true;
      Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, 1);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateServiceUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving, cancels cache sync, unbinds if
   * bound or binding, unregisters the receivers, and drops cached views so onStart finds them
   * again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistIsExpandable && !Audio306511_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound || bindingAudioService)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      bindingAudioService = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleText = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * A background of -1 is ignored; the foreground color is always passed on, and -1 there makes
   * applyThemeColors derive the color from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED replace the playlist with the
   * manager's list and apply the saved modes; NOT_LOADED starts an expand; an ERROR with
   * ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // updateService is computed against the old list before it is replaced. It is false when
        // there is no service, or when the service plays a list that does not match.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio306511_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          // Saving right after a load writes the list back with the current modes.
          savePlaylist();
          if (updateService)
          {
            // updateService true means audioService was non-null when checked.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          isStateTracing();
          updateServiceUi();
          isProgressTracing();
          if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startTimeBlink();
          }
          isCacheTracing();
        }
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio306511_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          isCacheTracing();
        }
        // The spinner stops even when no expanded list is available.
        stopRefreshProgress();
        return;
      }
      if (!"com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.melrovo.sholawatremik.albumremikterpoular.Audio306511.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws if the status text is not a PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheTracing();
    }
  }

  /**
   * Applies AudioService broadcasts to the controls, but only while the service holds this
   * screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylist())
      {
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
        intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Preparing already shows the pause button and zeroes the time before playback begins.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // Stopping blanks a real title but keeps the "no track" text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            isStateTracing();
            // updateServiceUi also restarts the one-second position polling.
            updateServiceUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // Every state change redraws the list so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        isProgressTracing();
        return;
      }
      if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isTextTracing();
        String text = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
        // An empty text becomes "no track". A real title arriving while the service is stopped and
        // a title is already shown is blanked, which matches the Stopped case.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED needs no work here; ERROR shows its message in the title.
      if (!"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)
          && "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Activity whose playlist and services the task reads.
     */
    Audio306511 activity;

    /**
     * For each track the cache knows, the cached flag is matched to whether its file exists on
     * available storage, and DOWNLOADED tracks are flagged or reset to NONE. With a service
     * present, queued downloads are resubmitted, PLAYING or STREAMING marks are cleared from
     * tracks not playing now, and the playing track gets STREAMING, PLAYING or PAUSED. The result
     * says whether the list should be redrawn.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item stands in as the current item for
          // the comparisons below.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isPlayingTrack = track.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads are resubmitted only while auto download is on, and only for
                // downloadable, non-live tracks.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.type.isLiveStream())
                  {
                    activity.audioCacheService.enqueueDownload(track.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingTrack))
                {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // A current track that is neither playing nor paused is left unchanged.
              if (isCurrent && isPlayingTrack)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the cached flags are matched to the files; playback states are
          // left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * The list is redrawn only for a task that finished uncancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
