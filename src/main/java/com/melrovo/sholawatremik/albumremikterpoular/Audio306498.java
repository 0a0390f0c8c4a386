/*
 * Shows one audio playlist as a list with playback controls and drives playback by binding to
 * AudioService and sending it action intents. onCreate builds the playlist from resource arrays.
 * An expandable playlist is instead loaded or expanded by Audio306498_PlaylistManager, whose
 * broadcasts arrive in PlaylistManagerReceiver. AudioServiceReceiver copies the service's state,
 * position and now-playing text into the seek bar, time labels and buttons, but only while the
 * service holds a playlist that matches the local one. Shuffle and repeat choices are kept in
 * shared preferences and applied to both the local and the service playlist. Binding and receiver
 * registration happen in onStart and are undone in onStop; context menu actions cover track info,
 * ringtones, sharing and the download cache.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener, which is why refreshList passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Audio306498
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Lowercases "Audio" with the default locale and appends the suffix, giving "audio_event".
     */
    private static String getEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;
    /**
     * Permission request codes, each tied to one RingtoneManager type: 1 ringtone, 2 notification
     * sound, 3 alarm. requestStoragePermission and onRequestPermissionsResult both map them to
     * startSetRingtone calls.
     */
    private static final int SET_AS_RINGTONE_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_AS_ALARM_REQUEST = 3;
    /**
     * Returned to onActivityResult when the system write-settings screen closes, where the stored
     * storage-permission step is retried.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once from ColorUtils, and it feeds the display
     * name used as the fallback share text.
     */
    int defaultColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Both pending values are -1 when no request is in progress. The two request methods set them,
     * and every way out of a request (grant, denial, cancel, negative button) resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Cleared when the cache service connection drops.
     */
    private PendingOperation serviceHolder;
    /**
     * A single Toast is created lazily and reused, so quick repeated shuffle or repeat toggles
     * replace the visible text instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting value for both tint colors; applyColorTheme overwrites them during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    /**
     * Set only through audioServiceConnection and nulled in onDestroy; every use checks for null
     * first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind twice before the connection
     * callback arrives. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceStartRequested = false;
    /**
     * Reconciles the local playlist with the service's playlist once the bind completes, then
     * applies any pending autoplay request and the saved shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's serviceReference; the steps below check
            // it for null before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the seek bar, time labels and buttons
            // first reflect whatever the service already holds.
            updateControls();
            // When the service is paused on this playlist the time label starts blinking, matching
            // the Paused branch of AudioServiceReceiver.
            if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service gets the local playlist without autoplay. A service already holding
            // a matching playlist keeps it, and the activity adopts that same instance so the
            // adapter highlights the service's current track.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A service playlist that does not match is left untouched; the service keeps
                    // playing its own list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An AutoPlayTrack index from the launching intent wins over startPlayPending.
                // Both are consumed here, so a later reconnect does not start playback again. With
                // no local playlist yet nothing plays here; refreshList acts on the same flags
                // once the playlist arrives.
                // As in refreshList, playback starts only while the service is stopped or paused
                // on another playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // autoPlayTrack is -1 unless the launching intent carried "AutoPlayTrack", so this
                // branch is taken at most once per fresh launch.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else {
                    if (startPlayPending) {
                        if (canStart) {
                            playTrack(0);
                        }
                        startPlayPending = false;
                    }
                }
            }
            // Indicators follow the stored preferences rather than the service, so they agree with
            // the checked menu items in onPrepareOptionsMenu.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceStartRequested stays set, so onStart does not try to bind again while onStop
            // still unbinds.
            serviceBound = false;
        }
    };
    /**
     * Stores the bound AudioCacheService, selects "audio_cache.dat" as its active file and
     * preloads this activity's own cache file. Download and cache menu actions use the service
     * directly while it is held, and send intents otherwise.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preload("Audio306498_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping serviceHolder together with the bound flag leaves no state tied to the lost
            // connection.
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView titleView;
    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track
     * shows a blinking time. startBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * State the blink runnable applies next; it is toggled after each visibility change.
     */
    private boolean blinkVisible = false;

    /**
     * Builds share text from a track's fields. For title "T", album "A", artist "B" and an empty
     * year the body is "T (A, B)"; a shareable uri is appended after a space. With no title the
     * uri alone is used, and with neither the body is empty. The body is then wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying (AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String nowPlayingTitle = audioItem.title;
            if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0)) {
                String nowPlayingAlbum = audioItem.album;
                String nowPlayingArtist = audioItem.artist;
                String nowPlayingYear = audioItem.year;
                boolean hasAlbum = (nowPlayingAlbum != null) && (nowPlayingAlbum.length() > 0);
                boolean hasArtist = (nowPlayingArtist != null) && (nowPlayingArtist.length() > 0);
                boolean hasYear = (nowPlayingYear != null) && (nowPlayingYear.length() > 0);
                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // for example, only a year "Y" gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasAlbum) {
                        nowPlayingTitle += nowPlayingAlbum;
                        if (hasArtist) {
                            nowPlayingTitle += ", " + nowPlayingArtist;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", " + nowPlayingYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingTitle += nowPlayingArtist;
                        if (hasYear) {
                            nowPlayingTitle += ", " + nowPlayingYear;
                        }
                    } else if (hasYear) {
                        nowPlayingTitle += nowPlayingYear;
                    }
                    nowPlayingTitle += ")";
                }
                // The uri is added only when hasShareableUri allows it, and the check for a
                // non-empty title keeps a leading space off.
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle += " ";
                    }
                    nowPlayingTitle += audioItem.uri;
                }
                nowPlaying = nowPlayingTitle;
            } else {
                // Titleless items fall back to their uri, so the share text still names something.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The formatted string is returned even for an empty body, so the caller's share text is
        // never just the empty body.
        return getString(R.string.listening_to, nowPlaying);
    }

    // Builds the texts shown in the track info dialog
    private void setTrackInfo(AudioItem audioItem, ParsedResult stats) {
        String shoutcastInfo;
        // Stats are compared by reference, so only the exact instance from ParsedResult.empty()
        // counts as having no stats. With a stream song title the track title becomes the item
        // title, two line separators, then the song title, for example "Radio", a blank line, then
        // "Song".
        if ((stats != null) && (stats != ParsedResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = stats.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle()
                    : audioItem.title;
            // Stats text: the online or offline status, then current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each on its own line.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackTitle = audioItem.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are cleared for every track, so onPrepareDialog hides those three
        // sections; only title, stream stats and description can appear.
        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * Called by the metadata callbacks and the asset-error path. infoTask and trackInfoItem are
     * cleared at once, so a save that happens before the posted runnable runs does not store the
     * finished request. The dialog swap itself runs through handler, on the thread that
     * constructed the activity.
     */
    private void showTrackInfo(final AudioItem audioItem, final ParsedResult stats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. onPrepareDialog skips the live-stream
     * fetch when this is false and shows the dialog without stats.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty file name, then checks for the file at the path
     * the cache service resolves.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Play and pause, stop, previous and next go to the service as action intents. Shuffle and
     * repeat go through setShuffleMode and setRepeatMode. Clicks whose view has no matching id do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next move the service only when it plays this playlist. Otherwise
                // only the local cursor moves, and the list is redrawn to show the new current
                // row.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than the
                // playlist's own field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that
                // names the new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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

    /**
     * When the write-settings screen returns with permission granted, the stored request and track
     * continue to the storage-permission step. If permission is still missing, the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes go straight to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item is looked up through the adapter, so nothing plays when the list has no adapter or
     * the index has no item. The service gets the whole playlist with the start index as the
     * TRACK_INDEX extra.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                titleView = null;
                // An unbound service is bound with the same play intent; the connection callback
                // then calls updateControls. A bound service refreshes the controls immediately.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, then builds the
     * playlist itself or waits for the playlist manager, and finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingInfo = false;

        setToolbarTitle(R.string.Audio306498_activity_title);

        // The music_controls stub is filled with the controls layout before any button lookups,
        // because the play, pause, previous, next and indicator views only exist after inflation.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            View inflated;
            // With NO_ID the inflated view keeps the id it has in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles them often; the
        // other buttons only need their click listener.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check, and the
        // fixed-size hint tells RecyclerView that item changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 sentinel keeps a recreated instance from resolving it
        // twice.
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }

        Intent intent;
        // Restores the track-info dialog fields, the refresh-progress flags and the last status
        // text that onSaveInstanceState wrote; the keys must match on both sides.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track-info request still in progress counts as showing info, so the playlist load
            // below uses a zero maximum age instead of one day.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }
        // The autoplay extra is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here; the connection callback and refreshList act on this flag and on
        // autoPlayTrack.
        startPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously and a plain
        // one is built at once from the four resource arrays with the stored shuffle and repeat
        // modes.
        if (!Audio306498_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio306498_track_types, R.array.Audio306498_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally, and 0 while track info is showing or
                // pending.
                startPlaylistLoad(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // The asset path and the AUTOMATIC origin are the same ones expandPlaylist uses,
                // so both ways produce matching playlists.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio306498/playlist_788986_688754_306498";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio306498_track_files,
                        R.array.Audio306498_track_titles,
                        R.array.Audio306498_track_descriptions,
                        R.array.Audio306498_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A load is already running (for example after recreation): on a fresh start only the
            // expandable flag is recomputed, and the result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio306498_track_types, R.array.Audio306498_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress, or defers it through startProgressWhenReady until the
            // menu exists.
            if (Audio306498_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the toolbar theme's primary text color is used until
        // onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    /**
     * Both dialogs are created once per id and reused; onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is
                            // not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog stays up while a metadata task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and drops the
                        // cached dialog. removeDialog means the next showDialog creates a fresh
                        // one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Share stays only when sharing is on. Refresh stays only when the playlist needs it, and then
     * its item is kept so showRefreshAction can attach the progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request made before the menu existed (startProgressWhenReady) is applied now
        // that the refresh item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false as the third argument of the superclass's three-argument
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task so its callback has no task to finish.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // Clearing the service field makes later callbacks on this instance skip their service
        // steps.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here. Unhandled items go to the superclass, whose answer
     * becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text plus the current item's
            // shareable uri. Without a loaded track it formats the local current item, and when
            // all else is empty it uses the app's display name.
            case R.id.share:
                String nowPlaying = "";
                // A now-playing text equal to no_track is treated as absent, so "listening to no
                // track" is never shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0)
                            && (!nowPlayingTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no selection, so nothing is formatted from the
                    // local playlist.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getDisplayName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                processed = true;
                break;
            // The toolbar stop sends the stop action only while a service is bound, but counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                processed = true;
                break;
            // Refresh saves the scroll and player state first, then asks the manager to rebuild
            // the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat menu entries act only when a local playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            default:
                break;
        }
        // Anything not handled above goes to the superclass.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                processed = true;
            }
        }
        return processed;
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Reset here, and set by onRetainCustomNonConfigurationInstance, which runs later during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackX fields. Each section (heading, line and text) is shown
     * when its text is non-empty and hidden otherwise. For the progress dialog, starts the
     * metadata task that matches the item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Skipped after the dialog was dismissed, because showingTrackInfo is then false.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to track_has_no_title.
                        String text = trackTitle;
                        if ((text == null) || (text.length() == 0)) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    // Artist, album and year follow the same pattern: the heading, divider and
                    // text share one visibility, so no orphan heading is left.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored only when a description exists,
                            // since that is the long part of the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch that matches the item's source: a live stream uses
            // LiveStreamInfoTask, a packaged asset AssetMetadataTask, anything else FileMetadataTask.
            // The result comes back through showTrackInfo, which swaps this dialog for the info
            // dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    MetadataTask.MetadataCallback listener;
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose url equals lastBadHtml opens straight away without stats,
                        // and no task is started.
                        if (!hasNewHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, ParsedResult.empty());
                            return;
                        }
                        trackInfoItem = audioItem;
                        listener = new MetadataTask.MetadataCallback() {
                            @Override
                            public final void metadataTaskResults(MetadataResult result) {
                                // Results arriving once handler is gone are ignored.
                                if ((result != null) && (handler != null)) {
                                    // Without usable stats the bad html is kept in lastBadHtml and
                                    // the dialog opens without stats.
                                    if ((result.getParsedResult() != null) && (result.getParsedResult() != ParsedResult.empty())) {
                                        showTrackInfo(audioItem, result.getParsedResult());
                                    } else {
                                        lastBadHtml = result.getBadHtml();
                                        showTrackInfo(audioItem, null);
                                    }
                                }
                            }
                        };
                        // The task runs on AsyncTask's executor; its reference is kept in infoTask
                        // so cancel and destroy can stop it.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] { audioItem.uri });
                        break;
                    } else {
                        // For non-stream items the callback only needs a non-null result; the
                        // dialog then shows the item's title and description without stats.
                        trackInfoItem = audioItem;
                        listener = new MetadataTask.MetadataCallback() {
                            @Override
                            public final void metadataTaskResults(MetadataResult result) {
                                if ((result != null) && (handler != null)) {
                                    showTrackInfo(audioItem, null);
                                }
                            }
                        };
                        // Packaged assets are read through an AssetFileDescriptor; other items are
                        // read by their uri.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String assetPath = audioItem.uri;
                                // The playlist folder prefixes the asset name: folder "F" with uri
                                // "a.mp3" opens "F/a.mp3". An empty folder leaves the uri
                                // unchanged, and without a playlist the fixed asset path is used.
                                String folder = playlist != null ? playlist.folder : "Audio306498/playlist_788986_688754_306498";
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the request is cleared and the
                                // info dialog is still posted, without stats.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            // Any other item is read by FileMetadataTask from its uri.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no item to fetch (for example after a recreation that restored no
                    // request), the progress dialog is removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // SEQUENTIAL checks "off"; any other mode checks "on".
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Stored ONE_TRACK and ALL_TRACKS map to their own entries; anything else checks
                // "off".
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result is read, since each request asks for the single storage permission. A
     * grant goes on to set the chosen sound for the pending track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the outcome, including for codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and then follows the
     * manager's status: EXPANDED runs the expansion again, SAVED reloads with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // The status is read from the manager, so it reflects work done while this screen was
            // stopped.
            PlaylistStatus status = Audio306498_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A request still in progress is stored as a Parcelable, so the progress dialog can
        // restart the fetch after recreation.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three local broadcast receivers once, and refreshes
     * the controls. Without a service yet, the controls show the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service when needed; the START action and
        // PLAYER_TYPE 0 travel in the bind intent.
        if ((!serviceBound) && (!serviceStartRequested)) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The null checks keep a receiver from being registered twice; onStop unregisters each one
        // and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Listens for the two outcomes the ringtone service broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Listens for the playlist manager's load, not-loaded, save, expand and error results.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever service state is known at this point.
        updateControls();
    }

    /**
     * Saves the playlist, cancels background sync, unbinds the service, unregisters the receivers
     * and hides the refresh progress, so a stopped screen gets no callbacks.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is written out on stop unless the manager reports it as
            // already saving.
            if (!Audio306498_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled so it does not finish against stopped views.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection had not yet been made.
        if (serviceBound || serviceStartRequested) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped view references are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Hiding also clears startProgressWhenReady, so a new menu does not restore stale
        // progress.
        hideRefreshAction();
    }

    /**
     * -1 means no swatch color, in which case the controls keep their background. The text color
     * is passed on as-is, and applyColorTheme treats -1 as "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int defaultSwatchColor, int defaultSwatchBodyTextColor) {
        // The controls strip takes the toolbar's swatch color.
        if (defaultSwatchColor != -1) {
            toolbarColor = defaultSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(defaultSwatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The active color is the swatch body text color, or the toolbar theme's primary text color
     * when -1 is passed. The inactive color comes from the theme's inactive derivation of the
     * active color. Buttons, title and time labels use the active color; the shuffle and repeat
     * indicators start with the inactive tint.
     */
    private void applyColorTheme(int defaultSwatchBodyTextColor) {
        // When the toolbar theme attribute does not resolve, activeColor keeps its previous value.
        if (defaultSwatchBodyTextColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            activeColor = defaultSwatchBodyTextColor;
        }
        int foregroundColor = activeColor;

        // Inactive starts equal to active, so the indicators still get a tint without the theme
        // attribute.
        inactiveColor = foregroundColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), foregroundColor);
        }
        int tintColor = inactiveColor;

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(foregroundColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(foregroundColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators take the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(foregroundColor);
        }

    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private file that savePlaybackState and refreshList use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to "OFF". A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // Used only when no mode came from preferences: the local playlist's mode, then the
        // service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as the repeat mode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row and the playlist's player state and current index into
     * the activity-private preferences. refreshList reads listIndex back to restore the scroll
     * position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (nothing fully visible) is stored as 0, so the list restores to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Used as the gate for sending previous and next to the service, for reacting to service
     * broadcasts, and for showing the pause button.
     */
    private boolean isPlaylistActive() {
        // False when either side is missing; the playlists are compared with matches, not by
        // identity.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there was no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a device reporting PHONE_TYPE_NONE has
     * none, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Saves the request and track first, because both the rationale dialog and the later
     * permission result read them back.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, the system prompt appears, preceded by a rationale dialog when
        // Android asks for one; the answer arrives in onRequestPermissionsResult.
        if (result != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button requests with the stored
            // pendingPermissionRequest; its negative button and cancel both clear the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch(buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio306498.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears directly, with the same
                // request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // With the permission already granted, setting starts at once, and the pending values
            // are cleared because no callback will consume them.
            switch (requestCode) {
                case SET_AS_RINGTONE_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            // Cleared here because no permission callback follows this path.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the request and track, then explains why the permission is needed; on OK opens the
     * system write-settings screen for this package.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Cancel or the negative button abandons the request by clearing both pending values.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {
                switch(buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
                        // The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by buttonId; back or an outside
     * tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                        DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to suppress the toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created with an empty text only once, then reused with new text.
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
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long timeoutMilliseconds) {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.action.LOAD", null,
                this, Audio306498_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio306498_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeoutMilliseconds);
        this.startService(intent);
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound after checking
     * storage, the playlist, the index and the track type. Each failed check shows its own toast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // ensure there is an external storage device
        String storageState = Environment.getExternalStorageState();
        // Only a mounted external storage state proceeds.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams cannot be set; the toast names the requested sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony())
                            || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // Notification and alarm sounds need no telephony; only a ringtone on a
                        // device without a phone is refused. The item, the playlist folder and the
                        // type are sent as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use, and again after a recreation; writes nothing when the view
     * is absent.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE, and shows a toast only for a non-empty message. Menu callers pass
     * null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                // repeatMode must be non-null, since its name is stored.
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, then updates the indicator and
     * stores the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist pl;
        pl = playlist;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }
        // The service's playlist is handled separately, because it may be a different instance
        // from the local one.
        pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so one that already follows the local
                // order is not shuffled again.
                if ((playlist == null) || (!pl.hasSameOrder(playlist))) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        // Like setRepeatMode, a null or empty message shows no toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives in the saved state even
     * when the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts.
     */
    private String getTypeLabel(int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                // Any type other than ringtone, notification or alarm is rejected with an
                // exception.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio306498_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the local
     * one and is synced to the service, "not loaded" triggers an expansion from resources, and an
     * expanding error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean flushControls;
            // PLAYLIST_LOADED: the playlist was read from the saved JSON file.
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old local one. It is true when the service holds none or already holds the
                // old list.
                flushControls = (audioService != null)
                                        && ((audioService.getPlaylist() == null)
                                        || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode defaultRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getSavedShuffleMode();
                // The new playlist comes through the manager's static current playlist, not
                // through the intent.
                Playlist pl = Audio306498_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Stored preferences win over the modes saved in the file.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the loaded playlist back with the preference modes applied.
                    savePlaylist();
                    // The service takes the new playlist only when it held none or was already on
                    // this playlist.
                    if (flushControls) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    // Resumes the blinking time when the service is paused on this list, as
                    // onServiceConnected does.
                    if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is rebuilt from the resource arrays,
                // which ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, except there is no save here, because the expand
                // intent already asks the manager to save afterwards.
                flushControls = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode defaultRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getSavedShuffleMode();
                Playlist pl = Audio306498_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (flushControls) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager had no current playlist, so the refresh progress
                // never stays on after an expansion ends.
                hideRefreshAction();
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the refresh progress. A
                // status name that is not a PlaylistStatus constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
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

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist pl) {
        // Without a service or a playlist nothing is handed over.
        if ((audioService != null) && (pl != null)) {
            Playlist activePl = audioService.getPlaylist();
            if (activePl != null) {
                Playlist.prepare();
                // Compares with the playlist field, which the receivers have already set to pl.
                // When the service holds a different object, pl takes over the service's position
                // only if the two playlists match.
                if (!activePl.isSameObject(playlist)) {
                    // A service playing an unrelated playlist keeps it, and pl is not handed over.
                    if (!activePl.matches(pl)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise pl is searched for that item, first by item and then by uri.
                    // For example, an item now at position 2 gives index 2.
                    int index = activePl.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(activePl.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = pl.indexOf(audioItem);
                            if (index == -1) {
                                index = pl.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves pl's own current index
                    // unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets rows draw the correct playing or paused marker.
                pl.playerState = audioService.getState();
            }
            // The service ends up with pl in every case that reaches here, with start index 0.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this activity's playlist,
     * so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaylistActive is checked again for each broadcast, because the service may switch
            // playlists between broadcasts.
            if (isPlaylistActive()) {
                if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                    intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name; a name that is not a PlaybackState
                    // constant makes valueOf throw.
                    AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(stateString);
                    switch (audioServiceState) {
                        // Preparing shows the service's title and the pause button, resets
                        // progress to 0:00, and the time label stops blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows the play button and steady
                        // time, and blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            startBlinking();
                            // Comparing with no_track keeps the "no track" text from being
                            // blanked.
                            if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing reloads the controls, which also starts the one-second progress
                        // polling.
                        case Playing:
                            updateControls();
                            updatePlayButtons(true);
                            startBlinking();
                            break;
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                // Every state change redraws the rows, so the current row's marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped until a seek bar has been found; the value is
                    // in the same units as the seek bar's maximum.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track.
                    String text = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                    if ((text != null) && (text.length() != 0)) {
                        // While stopped with a real title showing, incoming text is blanked, which
                        // keeps the cleared title set by the Stopped branch.
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title until the next title update.
                    String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if ((position < 0)) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * track index. The group id selects the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; a row without one just
                    // gets a generic header.
                    menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a telephony-capable device.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(SET_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(SET_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Runs the context action for the track index carried in the item id. A case that breaks out
     * of the switch still reports the item as handled; only unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 means the item carries no track index.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // starts the matching metadata task.
            if (groupId == TRACK_INFO_GROUP) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm go through the write-settings step first when it is
            // missing, and then through the storage permission step.
            switch (groupId) {
                case SET_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_RINGTONE_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                case SET_NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_NOTIFICATION_SOUND_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                case SET_ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_ALARM_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_ALARM_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;
                // Shares the formatted text for the chosen row, falling back to the display name
                // when it is empty.
                case SHARE_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlaying = formatNowPlaying(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                        ColorUtils.getDisplayName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                // Downloads a non-stream track and plays it when the download completes. The play
                // intent is wrapped in a PendingIntent and handed to the cache service.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && (item.isDownloadable()) && !item.type.isLiveStream()) {
                            // Taken before the load intent's code, so the play and load
                            // PendingIntents get different codes.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio306498_PlaylistManager.getPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio306498_PlaylistManager.newLoadIntent(this, "Audio306498_playlist.json");
                            // Each PendingIntent gets a fresh request code from RequestCodes. The
                            // system reuses a PendingIntent whose request code and intent match,
                            // and extras are not part of that match, so a fixed code could hand
                            // over a play intent carrying another track's extras. With flags 0 an
                            // existing match is returned unchanged.
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // When no PendingIntent is available the action still reports as
                            // handled, after a toast.
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            }
                            else {
                                // The application context keeps the started service independent of
                                // this activity.
                                Intent cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                this.startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Downloads without autoplay, so a queued download does not interrupt playback.
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if ((track != null) && (track.isDownloadable()) && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service, because no intent form of this action
                // is used here.
                case CANCEL_DOWNLOAD_GROUP:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                // Both play groups start the chosen row through playTrack.
                case PLAY_GROUP:
                case PLAY_TRACK_GROUP:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so a stale menu on another row does nothing.
                case PAUSE_GROUP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case STOP_GROUP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                // Resets stored progress for the row. For the current track the service also seeks
                // to 0, and the list is redrawn when anything changed.
                case RESET_PROGRESS_GROUP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean dealt = false;
                        // For the playing row, seekTo(0) restarts the audio, and with a bound
                        // cache service the stored progress is zeroed too.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            dealt = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            dealt = true;
                        }
                        if (dealt) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or by starting it
                // with a DELETE intent for the uri.
                case DELETE_CACHED_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", track.uri);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                // Group ids defined elsewhere are left to the superclass.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached only after a case breaks out of the switch.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than the intent;
     * only the file name is an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.action.SAVE", null,
                this, Audio306498_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio306498_playlist.json");
        // Published before startService, in the same order that expandPlaylist uses.
        Audio306498_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // The application context keeps the started manager independent of this activity.
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio306498_PlaylistManager.class);
        // Key, modes and id match the playlist built in onCreate. The manager gets the four
        // resource array ids, fills the current playlist and saves it afterwards. The refresh
        // progress stays on until PLAYLIST_EXPANDED or an expanding error.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio306498/playlist_788986_688754_306498";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio306498_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio306498_track_files);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio306498_track_titles);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio306498_track_descriptions);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio306498_track_types);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio306498_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, and then runs any pending
     * autoplay. With no recycler view nothing happens.
     */
    private void refreshList() {
        boolean autoPlay = false;
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and menu listener; later calls
        // only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio306498));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int index;
        // listIndex comes from savePlaybackState, and defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise the pending flags stay set
        // for onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    autoPlay = playlist.matches(audioService.getPlaylist());
                    // autoPlay is true when the service already holds this playlist. Playback
                    // starts when the service reports isStopped(), or when it is paused on a
                    // different playlist. A service paused on this same playlist stays paused, so
                    // coming back to the screen does not restart the track.
                    if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else {
                    if (startPlayPending) {
                        autoPlay = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                            playTrack(0);
                        }
                        startPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Draws the controls from the service while it plays this playlist: duration as seek bar
     * maximum, position, times, title and buttons. Otherwise resets everything to the idle "no
     * track" state.
     */
    private void updateControls() {
        // Looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlaylistActive())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when none is cached or the
                    // title still reads no_track, so an error or blank title set by a broadcast
                    // stays.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Progress polling starts only while playing; progressRunnable then reposts
                    // itself every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state: seek bar disabled at 0, play button visible, both times at 0:00,
                // title no_track, steady time label, and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink timer and leaves the time label visible; without a time view the timer is
     * left alone.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached views; each setter looks them up again when null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Polls the service position once a second while it plays and stops rescheduling itself once
     * playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing ends the chain when playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE the active color; any
     * other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SHUFFLE keeps the current icon and only changes the tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set below replaces this one, so ALL_TRACKS ends up tinted
                    // with activeColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // A service playing another list still shows play here.
        boolean play = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the files on
     * disk and with the service's playback. It returns whether anything changed, so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads.
         */
        Audio306498 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service, the pass reports no change.
            Playlist pl = activity.playlist;
            boolean changed = false;
            if ((pl != null) && (activity.audioCacheService != null)) {
                AudioItem currentItem;
                int trackCount;
                // Both settings are read once, so every item in a pass uses the same values.
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // For another playlist the comparison item is AudioItem.empty(), so no row
                    // counts as the current song.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem trackItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String fileUri = currentItem.uri;
                        // isSameSong marks the row the service is playing now.
                        boolean isSameSong = currentItem.isSameAs(trackItem);
                        // mark as deleted, if has been deleted
                        if (activity.audioCacheService.hasItem(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                            // A cached entry loses its flag when caching is off or its file is gone.
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(fileUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fileUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state was read before the updates above, so the QUEUED and
                            // PLAYING checks use the entry's earlier state.
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued entries are enqueued again only with auto-download on and
                            // only for downloadable non-stream tracks.
                            if ((autoDownloadEnabled) && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(currentItem.uri);
                                }
                            } else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                    && ((!isCurrentPlaylist) || (!isSameSong))) {
                                activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing row gets STREAMING or PLAYING from the service, or PAUSED,
                        // which keeps the row markers current without the service broadcasting per
                        // row.
                        if (isCurrentPlaylist && isSameSong) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemState(fileUri,
                                        (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else { // do flag check only
                    // Without the service only the cached flags and DOWNLOADED entries are checked.
                    trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String fileUri = currentItem.uri;
                        if (activity.audioCacheService.hasItem(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                            if (cacheItem.cached) {
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fileUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fileUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so that onPostExecute, which receives an Object, can unbox the result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids, one per action; the item id of each entry carries the track
     * position.
     */
    private final static int SET_RINGTONE_GROUP = 1;
    private final static int SET_NOTIFICATION_GROUP = 2;
    private final static int SET_ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    private final static int TRACK_INFO_GROUP = 6;
    /**
     * Download, playback and cache groups handled in onContextItemSelected.
     */
    private final static int DOWNLOAD_AND_PLAY_GROUP = 11;
    private final static int DOWNLOAD_GROUP = 12;
    private final static int CANCEL_DOWNLOAD_GROUP = 13;
    private final static int PLAY_GROUP = 14;
    private final static int PLAY_TRACK_GROUP = 15;
    private final static int PAUSE_GROUP = 16;
    private final static int STOP_GROUP = 17;
    private final static int RESET_PROGRESS_GROUP = 18;
    private final static int DELETE_CACHED_GROUP = 19;

    /**
     * Bound to the Looper of the thread that constructs the activity; metadata results are posted
     * through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * True when the playlist comes through the manager rather than straight from resources; it
     * enables the refresh action, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once a bound service and playlist are both available.
     */
    private boolean startPlayPending;
    /**
     * True during a configuration change, between onRetainCustomNonConfigurationInstance and the
     * next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds it, or when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track-info dialog state, saved and restored across recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is waiting.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so cancel and destroy can stop it.
     */
    MetadataTask infoTask;
    /**
     * Vertical scroll offset of the info dialog, restored after the dialog's layout.
     */
    int trackInfoScrollY;
    /**
     * Volatile because it is written from the metadata callback and read on the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1; it is consumed by the first autoplay check
     * that runs.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    /**
     * Feature switches that decide which menu and context menu entries appear and which actions
     * run.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
