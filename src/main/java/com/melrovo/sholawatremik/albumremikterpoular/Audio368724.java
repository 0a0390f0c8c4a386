/*
 * Plays a fixed, resource-defined audio playlist through a bound playback service and offers
 * per-track actions such as setting a ringtone, sharing, caching and showing track details. The
 * list either comes straight from resource arrays in onCreate or from a separate playlist manager
 * service, which answers load and expand requests with local broadcasts handled by
 * PlaylistManagerReceiver; each answer replaces the playlist field and is handed to the playback
 * service. onStart binds the playback service and registers three broadcast receivers, and onStop
 * undoes both and saves the list, so service-dependent steps check audioService for null first.
 * Autoplay requests wait in autoPlayTrackIndex and startPlaybackPending until both a playlist and
 * a connected service exist, and the ringtone flow carries its request in permissionRequestCode
 * and pendingTrackIndex across dialogs, the settings screen and the permission callback.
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
 * Implements the three listener interfaces so the playback buttons registered in onCreate and the
 * PlaylistAdapter created in refreshPlaylistView can call back into this activity.
 */
public class Audio368724 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the JSON file the playlist manager loads, saves and expands into; it resolves to
     * "Audio368724_playlist.json", the same literal that case 11 of onContextItemSelected passes
     * to createLoadIntent.
     */
    final private static String PLAYLIST_FILENAME = "Audio368724" + "_playlist.json";

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Keys for the activity-private preferences from getPreferences: the scroll position, player
     * state name and current track index written by savePlaybackState.
     */
    final private String LIST_INDEX = "listIndex";
    final private String PLAYER_STATE = "playerState";
    final private String CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the shared preferences file named by PREFS_BASE_NAME; they hold the enum names of
     * the shuffle and repeat modes, so the modes persist across launches and are read back by
     * getShuffleMode and getRepeatMode.
     */
    final private String PLAYLIST_MODE = "PLAYLIST_MODE";
    final private String REPEAT_MODE = "REPEAT_MODE";
    final private String PREFS_BASE_NAME = "com.melrovo.sholawatremik.albumremikterpoular.AudioActivity";
    /**
     * -1 means no color chosen yet; onCreate replaces it with ColorUtils.getDefaultColor, and both
     * share actions pass it to ColorUtils.getDisplayName for their fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Pending ringtone request: permissionRequestCode is 1 for ringtone, 2 for notification sound,
     * 3 for alarm and -1 for none; pendingTrackIndex is the playlist row. Both are set before any
     * dialog opens and reset to -1 when the request completes, is refused or is cancelled, because
     * the dialog buttons, onActivityResult and onRequestPermissionsResult read them after the
     * starting method has returned.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    /**
     * Lazily created by showToast and reused, so a new message updates the one Toast instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Both start as the same translucent white (alpha 0xDF); applyThemeColors overwrites them from
     * the toolbar theme or the swatch color, and the shuffle and repeat indicators use activeColor
     * for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between the playback connection's connect and disconnect
     * callbacks; serviceBindRequested is set as soon as bindService is called, so onStart does not
     * bind a second time while a connection is pending, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches checked by onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu; all are true here, so each guarded entry is offered, though the
     * ringtone entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on every BlinkTimer tick after the current value is applied, so successive ticks
     * alternate between hidden and shown.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * refreshMenuItem is the toolbar refresh entry, kept only while needRefreshAction is true.
     * startProgressWhenReady records a spinner request made before the menu exists, and
     * onCreateOptionsMenu starts the spinner once the item is found; both booleans survive
     * recreation through the saved instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; showTrackInfo and the track-info paths of onPrepareDialog use it to switch
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Reference obtained from the binder in playbackConnection; it stays set after unbinding and
     * is nulled only in onDestroy, so code guards it with isPlayingCurrentPlaylist or explicit
     * null checks.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection's callbacks. While audioCacheService is null, most cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService instead of calling
     * it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The list this activity shows. It is replaced wholesale when the playlist manager reports a
     * load or expansion and may be swapped for the service's own object in onServiceConnected, so
     * code compares lists with matches rather than by reference.
     */
    private Playlist playlist;
    /**
     * Background cache check; cancelled and dropped in onStop. Its activity field must be set
     * before it runs, since doInBackground reads everything through it.
     */
    private CacheSyncTask syncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * True when the resource track list needs expanding by the playlist manager; it decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it, and it is
     * carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It and
     * startPlaybackPending are consumed by whichever of onServiceConnected or refreshPlaylistView
     * first finds both a playlist and a service, and are cleared after that one attempt.
     */
    private int autoPlayTrackIndex = -1;
    private boolean startPlaybackPending;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * fields and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown in the track-info dialog. setTrackInfo and the metadata
     * callback fill them; onSaveInstanceState stores them so a recreated activity can show the
     * same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private SeekBar seekBar;
    /**
     * Item whose details are being fetched; set from the track-info menu choice and cleared when a
     * result arrives or the progress dialog is cancelled. It is parcelled into the saved state so
     * the lookup can start again after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * True while the track-info dialog (id 2) is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    MetadataTask trackInfoTask;
    /**
     * Marked volatile, so reads see the latest write from any thread. isNewHtml treats a uri equal
     * to this value as not new; it is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingOperation pendingTask;
    /**
     * Callbacks for the playback service binding requested in onStart and playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once the binding completes: records the service, refreshes the
        // controls, restarts the pause blink, reconciles the two playlists and then spends any
        // pending autoplay request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself; the
            // get() result is null-checked before each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshed before the playlists are reconciled, so this first pass compares the
            // activity's own list with whatever the service already holds.
            updatePlaybackUi();

            // A paused service playing this list gets the blinking time display, the same cue the
            // Paused broadcast starts.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (textBlinker != null) {
                    textBlinker.start();
                }
            }

            // Needs both sides; if the playlist is not ready yet, PlaylistManagerReceiver hands it
            // over through syncServicePlaylist when it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already plays a list that matches, the activity adopts the
                // service's object. Both sides then share one current index and state. A different
                // non-empty service list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes the activity's list, with
                    // the start index reset and autoplay off as on every hand-over here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track named by the launching intent wins over the generic start request. Both
                // are cleared after one use, so a later reconnect does not play again.
                // Playback starts only while the service is stopped or paused on another list.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Worked case: a launch with AutoPlayTrack=2 and a stopped service plays row 2; if
                // the service is already playing this list, nothing starts, yet the request is
                // still dropped.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            // The indicators read the persisted modes, not the service's, so they show the user's
            // last choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preload("Audio368724_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Blinks the elapsed-time text while playback is paused; started on the Paused broadcast and
     * when a paused session is found, and stopped by resetTextBlink, which also makes the text
     * visible again.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // This is what is actually blinking
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress poll started by updatePlaybackUi; it reposts itself every 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop and a later
     * updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int playbackPosition = audioService.getPosition();
                // -1 means the service has no position; SeekBar clamps the -1 to its minimum, so
                // the bar shows 0 beside "0:00".
                if (playbackPosition != -1) {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTimeText(TimeFormatter.format(playbackPosition));
                } else {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Text for sharing one row: the title, then any of artist, album and year in parentheses
     * joined by ", ", then a space and the uri when the item allows sharing it. Example: title
     * "Intro", no artist, album "Live", year "1999" gives "Intro (Live, 1999)". Without a title
     * only the uri is used, and a null item gives an empty label. The result is the label wrapped
     * in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label = itemTitle + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                } else {
                    label = itemTitle;
                }
                if (item.hasShareableUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    // Running in UI thread
    private void requestStorageAndSet(int requestCode, int trackIndex) {
        // Storage step of the ringtone flow, reached from the context menu when system settings
        // can already be written, or from onActivityResult after the settings screen. The code and
        // row are stored first because the dialog listeners and onRequestPermissionsResult read
        // them later. With the permission already granted the service starts at once and both
        // fields reset; otherwise a rationale dialog or a direct permission request follows and
        // onRequestPermissionsResult finishes the job.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission only on OK, using the stored code
                // so the result callback can map it back to a sound type; any other button or a
                // back-press drops the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio368724.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes match the context menu group ids: 1 ringtone, 2 notification sound, 3 alarm;
            // any other code starts nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME, passing maxAgeMillis as its
     * maximum-age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter falls through to expandPlaylist.
     * onCreate passes 0 when track-info state is being restored and one day otherwise.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Load the playlist from an existing file
        Intent loadPlaylistIntent = new Intent(
                "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.LOAD",
                null,
                Audio368724.this,
                Audio368724_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the track-info texts from the resource item and, for a live stream, from the parsed
     * station status. A null result or the shared empty result leaves only the item title and an
     * empty status; a real result puts its song title two line breaks below the item title and
     * builds the status block from online state, current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, ParsedResult result) {
        String statusString;
        // result is compared by reference with ParsedResult.empty(), the value onPrepareDialog
        // passes when it skips the network lookup.
        if (result != null && result != ParsedResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator +
                    lineSeparator + result.getSongTitle() : item.title;
            // status 0 selects the offline text; any other value selects online.
            statusString = getString(result.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator + getString(
                    R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners,
                    result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusString = "";
        }

        trackInfoShoutcast = statusString;
        // Artist, album and year are blanked here. metadataTaskResults calls this method first and then
        // fills them in from the tags.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Running in UI thread
    void showTrackInfo(final AudioItem item, final ParsedResult result) {
        // Clears the lookup state at once on the calling thread, then posts the dialog swap,
        // closing progress dialog 3 and opening info dialog 2, to the main-thread handler so it
        // works when called from a task callback. The scroll offset restarts at 0 for each new
        // item.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL or any other non-SHUFFLE value gets the plain shuffle
     * icon in inactiveColor, while SHUFFLE keeps the current icon and takes activeColor. Nothing
     * happens when the layout has no such button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity list and to the service list, refreshes the
     * indicator, persists the mode name under PLAYLIST_MODE and shows toastText if it is
     * non-empty. The toolbar menu passes null so no toast appears; the indicator button passes a
     * message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            // The activity list is reshuffled on every switch to SHUFFLE, even when it was already
            // in shuffle mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service playlist unless it already has the order of the current one
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next getShuffleMode call, for example in
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF shows the plain icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, ALL_TRACKS the plain icon ending in activeColor. Any other
     * value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatListButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatListButton != null) {
            int activityIcon = R.drawable.ic_repeat_black_24dp;
            int color;
            int backgroundColor;
            switch (mode) {
                case OFF: {
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    activityIcon = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    activityIcon = R.drawable.ic_repeat_black_24dp;
                    backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatListButton.setImageDrawable(getResources().getDrawable(activityIcon));
                    repeatListButton.setColorFilter(backgroundColor);
                    repeatListButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }

                default: {
                    activityIcon = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    repeatListButton.setImageDrawable(getResources().getDrawable(activityIcon));
                    repeatListButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatListButton.setImageDrawable(getResources().getDrawable(activityIcon));
            repeatListButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: service first, then the activity list,
     * the indicator and the REPEAT_MODE preference, then the optional toast. With no service and
     * no list only the indicator and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Builds an OK/Cancel dialog that routes both buttons to the one listener, which tells them
     * apart by its which argument, and routes a back-press or outside touch to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
     * this activity's list, play in every other case. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isCurrentAndPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentAndPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentAndPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps the name to; CacheSyncTask uses it to decide whether a cache flag still holds.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        // Stores the pending request, then asks the user to open the system screen that lets this
        // package write settings. OK launches it with request code 50, which onActivityResult
        // watches for; any other outcome drops the request.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.melrovo.sholawatremik.albumremikterpoular"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound. Both callers store newPlaylist in the playlist
        // field before calling, so the isSameObject test below compares the service's list with
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Only another list object needs its selection carried over. The same list with
                // equal content goes straight to the state copy below.
                if (!oldPlaylist.isSameObject(playlist)) {
                    // If newPlaylist does not match, the changed list belongs to something else. The
                    // service keeps its own playlist and nothing is handed over.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the old list's current index is 4 but its item there differs from
                    // the service's current item; the service item is then searched in the new
                    // list by object, then by uri. If neither finds it the index stays -1, fails
                    // isValidIndex, and the new list keeps its own selection.
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list, whether or not the selection was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            // Each hand-over restarts startIndex at 0 for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Need to cache it
                toast = Toast.makeText(Audio368724.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called from onCreate with -1 and from onToolbarSwatchReady with the swatch's fab color.
     * Play, pause, previous, next, the title and both times take activeColor; the shuffle and
     * repeat buttons start in inactiveColor until their indicator methods recolor them.
     */
    private void applyThemeColors(int themeColor) {
        int backgroundColor;
        int resId;
        // -1 means no color was given, so the active color comes from the toolbar theme
        // text color. If the theme has none, activeColor keeps its earlier value. The inactive
        // color equals the active one unless the theme is available to derive it from.
        if (themeColor == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), activeColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates and launches SetRingtoneService for one row. Checks run in order: external storage
     * mounted, a playlist present, the index valid and holding an item, the item not a live
     * stream, and, for the ringtone type only, a device with a phone radio. The first failing
     * check shows a long toast and stops. The outcome is broadcast back as RINGTONE_SET or ERROR
     * to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams are refused for every sound type, with the type's display name
                    // in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Running in UI thread
    private void setTotalTime(String totalTime) {
        // Looks the view up once and caches it; silently skips when the layout has no total-time
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts playback of one row: selects it in the list, reads the item through the adapter,
     * hands the whole list to the service with autoplay off, and sends the play action with the
     * index as TRACK_INDEX. Nothing is sent without an adapter item and a service reference, and
     * recyclerView must be non-null here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            trackTitleView = null;
            // When not bound, binds with the same intent and lets onServiceConnected refresh the
            // controls; when bound, refreshes them now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Running in UI thread
    private void setCurrentTimeText(String currentTime) {
        // Cached like the total-time view; onStop does not clear this one, so the blinker keeps
        // using it after a restart.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types mapped from request codes 1
     * to 3.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Running in UI thread
    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so later checks against the
        // no_track text and the saved instance state still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Re-expands the playlist from the resource arrays in the background. A list built from the
     * folder path, origin, current modes and class name goes into the playlist manager's static
     * slot first, then the EXPAND intent names the four resource arrays and asks for a save
     * afterwards. The spinner started here is stopped by PLAYLIST_EXPANDED, an ERROR_EXPANDING
     * status, or onStop.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio368724_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio368724/playlist_788986_688754_368724";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio368724_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368724_track_files);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368724_track_titles);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio368724_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368724_track_types);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        startRefreshIndicator();
    }

    /**
     * Binds the current list to the view: the first call creates the adapter, later calls swap the
     * list in. It then scrolls to the row saved by savePlaybackState (0 if none) and, when a
     * service exists, spends a pending autoplay request under the same stopped-or-paused-elsewhere
     * rule as onServiceConnected. Returns early without a recycler view.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio368724));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }

            } else {
                // No pending request: skips the clearing below.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Named, private preferences file for the shuffle and repeat modes, separate from the
     * activity-private file used for scroll and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when nothing is stored; the list, then the
     * service, then OFF are consulted only when no preferences object is returned. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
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
     * Mirror of getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Records the first fully visible row, 0 when no row is fully visible, plus the list's player
     * state name and current index when a list exists. Runs in onPause and before a manual
     * refresh, so refreshPlaylistView can scroll back to the same row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The guard most service paths use: true only when a service reference and a list exist and
     * the service's list matches this activity's. Service broadcasts are ignored while it is
     * false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API level M there is no runtime grant for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is treated as no phone
     * service, which hides the ringtone entry and refuses the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a progress action view on the refresh item; if the menu is not built yet, remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and drops any remembered request.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Running in UI thread
    private void updatePlaybackUi() {

        // Rebuilds the playback controls from the service state. With this activity's list in the
        // service, the bar's max becomes the track duration, the title is replaced only when unset
        // or showing no_track, position and total time are shown, the one-second poll starts if
        // playing, and a fresh seek listener is installed. Otherwise everything resets to no_track
        // and 0:00 and the rows are redrawn. The bar is looked up on each call because onStop
        // clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    int playbackPosition;
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    playbackPosition = audioService.getPosition();

                    String positionStr;
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        positionStr = TimeFormatter.format(playbackPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTimeText(positionStr);

                    playbackPosition = audioService.getDuration();
                    setTotalTime(playbackPosition != -1 ? TimeFormatter.format(playbackPosition) :
                            "0:00");

                    // Starts the poll; progressUpdater keeps reposting itself while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this activity's list; setProgress
                        // calls from the poll and from broadcasts arrive with fromUser false and
                        // so do not feed back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTextBlink();

                // Redraws the rows so they pick up the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the playlist manager through its static slot, then asks it to
     * write PLAYLIST_FILENAME; the slot has to be filled before the intent is sent so the manager
     * saves this list.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.action.SAVE",
                null,
                Audio368724.this,
                Audio368724_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio368724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops blinking and leaves the time visible; skipped when the time view was never looked up.
     */
    private void resetTextBlink() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each entry's group id selects the action in onContextItemSelected
     * (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row
     * position. Out-of-range rows get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368724_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // not consulted; canWriteSettings is checked again instead, and on success the saved
        // request continues to the storage-permission step, which needs both fields still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatch for the control buttons. Play hands the list to the service and plays the list's
     * current index (0 with no list). Pause and stop are sent whenever a service exists. Previous
     * and next go to the service only if it plays this list; otherwise they just move the list's
     * selection and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audio368724.this,
                            audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(
                            "com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra(
                            "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio368724.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio368724.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio368724.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio368724.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // getShuffleMode reads preferences, so the toggle follows the persisted mode
                // rather than the service list's mode.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatch for row menu entries: the item id is the row, the group id the action. Id -1 and
     * unknown groups go to the superclass, and handled groups return true. Groups 1 to 3 pass the
     * write-settings check and then the storage permission before SetRingtoneService starts.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;

        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                break;
            }

            case 4: {
                // Share builds its text with buildTrackLabel; a missing item or list shows an
                // error toast and no share activity starts.
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareText = buildTrackLabel(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorUtils.getDisplayName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    // Get track info
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only marks the item and opens the progress dialog; onPrepareDialog for
                        // id 3 starts the actual lookup.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // Download the track and play it once cached
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent carrying the row, list id,
                        // playlist manager action prefix, title and a second PendingIntent that
                        // reloads the playlist file, so the service can play once the download is
                        // done. Each PendingIntent gets its own request code from
                        // RequestCodes.next(), which keeps them from replacing one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                                "com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368724_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio368724_PlaylistManager.createLoadIntent(this,
                                "Audio368724_playlist.json");
                        playIntent.putExtra(
                                "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // the same request goes to AudioCacheService as a DOWNLOAD intent with
                        // AUTOPLAY set.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Enqueue for caching
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Live and non-downloadable items are skipped; the rest go to the bound
                        // service's queue or, without it, to a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                // stop queued file cache download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            case 14:
            // Both ids simply play the row.
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // pause service
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; for other rows the entry does nothing.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, Audio368724.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                // stop service
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, Audio368724.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                // reset progress
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    // For the current track the service also seeks to 0; for any row the cache
                    // service's stored progress for its uri is reset to 0 when that service is
                    // bound. The rows redraw only when something changed.
                    boolean update = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete cache file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default: {
                // Unknown ContextMenu group
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up controls and the list, restores dialog and title state, then gets a playlist: if the
     * playlist manager is idle, an expandable list is loaded from its file and a plain one is
     * built from resource arrays at once; if the manager is busy, its pending broadcast will
     * deliver the list and only the spinner is restored. The service binding and receivers come
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio368724_activity_title);

        // The control bar is inflated from a ViewStub before the buttons are looked up; NO_ID as
        // inflated id leaves the inflated root with its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in playTrack, so the audio_main
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }
        boolean hasTrackInfo;
        // After recreation the dialog state comes back; hasTrackInfo becomes true if the info
        // dialog was open or a lookup item was saved, which makes the playlist load below use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also caches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // Starts a load only while the manager is not already loading or expanding this list.
        if (!Audio368724_PlaylistManager.isLoadingOrExpanding(Audio368724.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio368724_track_types,
                    R.array.Audio368724_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no dialog state gives DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms; restoring track-info state gives 0.
                loadPlaylistFromFile(!this.showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable list needs no background work: it is built synchronously from
                // the four resource arrays with the persisted modes and shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio368724/playlist_788986_688754_368724";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio368724_track_files,
                        R.array.Audio368724_track_titles,
                        R.array.Audio368724_track_descriptions,
                        R.array.Audio368724_track_types);
                playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch while the manager is busy, expandability is computed so the
            // refresh menu item is kept; after recreation both flags already came from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio368724_track_types,
                        R.array.Audio368724_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio368724_PlaylistManager.isExpanding(Audio368724.this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track details in a view kept in trackInfoView, 3 is
     * an indeterminate progress dialog while details load. Both are filled or started in
     * onPrepareDialog, which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case 2: {
                // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                        null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            case 3: {
                // Getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next request creates a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is kept as an always-visible action unless shareMenuEnabled is false. The
     * refresh item is kept only while needRefreshAction is true, and a spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        int resId = R.menu.audio_list_options_menu;
        menuInflater.inflate(resId, menu);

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
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; any item whose case leaves result false is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;

        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the list is re-expanded, so
                // refreshPlaylistView can return to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.share: {
                // Share text priority: the service's now-playing text plus its current item's uri
                // when shareable; else the activity list's current item through buildTrackLabel;
                // else a listening_to message with the theme color's display name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String label = audioService.getNowPlayingText();
                    if (label != null && label.length() > 0 &&
                            !label.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, label);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareText = buildTrackLabel(audioItem);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorUtils.getDisplayName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio368724.this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }

        if (!result) {
            return (super.onOptionsItemSelected(item)) ? true : false;
        }
        return true;
    }

    /**
     * Saves scroll position and selection whenever the screen loses focus, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Prepares dialogs before each show. For 2 it copies the stored texts into trackInfoView, and
     * each optional section (artist, album, year, station status, description) shows its heading,
     * line and text only when its text is non-empty. For 3 it starts the lookup for
     * gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView textView;
                        View heading;
                        View line;
                        ScrollView scrollView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is applied in a posted runnable so it runs after the
                                // text has been laid out and the scroll range exists.
                                scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView
                                                    .scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // Copied into a final local so the callbacks below keep the item after
                // gettingTrackItem is cleared.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live stream: read the station status
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackItem = audioItem;
                            // The task is kept in trackInfoTask so cancelling dialog 3 or
                            // onDestroy can stop it.
                            LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(
                                    new Audio368724RemoteInfoCallback(this, audioItem));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A uri equal to lastBadHtml skips the network lookup and shows only
                            // the resource info through the empty result.
                            showTrackInfo(audioItem, ParsedResult.empty());
                        }
                        break;
                    }

                    // Not live stream; retrieving metadata from file or URL
                    gettingTrackItem = audioItem;
                    MetadataTask.MetadataCallback listener = new MetadataTask.MetadataCallback() {
                        // Runs when the tag lookup finishes: closes the progress dialog, resets
                        // the texts from the resource item, lets a non-empty tag title replace the
                        // item title, and takes artist, album and year from the tags as they are,
                        // empty or null included.
                        @Override
                        public void metadataTaskResults(MetadataResult metadataResult) {
                            String title = metadataResult.getTitle(), artist = metadataResult.getArtist(), album = metadataResult.getAlbum(), year = metadataResult.getYear();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                            setTrackInfo(audioItem, null);
                            if (title != null && title.length() > 0) {
                                trackInfoTitle = title;
                            }
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Bundled assets are opened by file descriptor; other items go to
                    // FileMetadataTask by uri.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio368724/playlist_788986_688754_368724";
                            // Example: folder "Audio368724/playlist_788986_688754_368724" and uri
                            // "track1.mp3" give
                            // "Audio368724/playlist_788986_688754_368724/track1.mp3"; a null or
                            // empty folder leaves just "track1.mp3". The fixed folder applies only
                            // when no list exists.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows the info dialog, with the
                            // resource title and description and no tag fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    FileMetadataTask urlTask = new FileMetadataTask(listener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    break;
                }
                // No item to look up: the progress dialog is just closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu is shown; an unlisted repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. Codes 1 to 3 start SetRingtoneService for pendingTrackIndex only
     * when the first result is granted, and an empty result array counts as refused. Both pending
     * fields reset afterwards for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case 1: {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, ringtoneType);
                }
                break;
            }

            case 2: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, ringtoneType);
                }
                break;
            }

            case 3: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, ringtoneType);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed according to the
     * manager's recorded status: EXPANDED re-expands, SAVED reloads the file with a one-day
     * maximum age, and other statuses do nothing. The content ad is refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio368724_PlaylistManager.readStatus(Audio368724.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Use default expiration interval of one day
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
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
     * onPause resets this flag at the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup item, dialog texts, refresh flags and the
     * title. The dialog's scroll offset is read from the live view only while the dialog is open;
     * otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Binds the playback service once per start with the START action and player type 0, and
     * registers the service, ringtone and playlist-manager receivers with the local broadcast
     * manager. Each receiver field is null after onStop, so registration happens once per
     * start/stop cycle. The closing refresh uses whatever service reference is held, and
     * onServiceConnected refreshes again on connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null,
                    Audio368724.this, AudioService.class);
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache check, unbinds when bound or merely requested, and unregisters the
     * receivers. Clearing the cached title view and seek bar forces fresh lookups on the next
     * refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio368724_PlaylistManager.isSavingOrExpanding(Audio368724.this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding that was requested but not yet connected is released too, so both flags reset
        // together.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * -1 means no swatch color, and the control bar then keeps its background. The fab color
     * always goes to applyThemeColors, where -1 selects the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int fabColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fabColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation between the list, the cache service's records and files on disk,
     * returning a Boolean that tells onPostExecute whether rows need redrawing. With a service it
     * also writes the current track's play state into the cache records; without one only file
     * flags and download states are checked. Each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the list and both services only through this
         * field.
         */
        Audio368724 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean needsUpdate = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With cachingAllowed false, every flagged entry is unflagged and every unflagged
                // DOWNLOADED entry falls back to NONE, since the file check is skipped.
                boolean cachingAllowed = CacheSettings.isStorageAvailable();
                boolean offlinePlaybackMode = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Examine all list items and update file flags and cache
                    // statuses as needed
                    boolean playingCurrent =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // File flag is set; check is file still exists
                                    boolean delete = true;
                                    if (cachingAllowed && activity.isCachedFile(item.fileName)) {
                                        delete = false;
                                    }
                                    if (delete) {
                                        // Cached file needs to be deleted
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    // A finished download not yet flagged: flag it if the file
                                    // exists, else reset the record to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Cached file downloaded; update cache status and file flag
                                        boolean exists = false;
                                        if (cachingAllowed && activity.isCachedFile(item.fileName)) {
                                            exists = true;
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    } // Else don't care about other item states
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto download enabled, queued records for downloadable
                                // non-live items are passed to enqueueDownload.
                                if (offlinePlaybackMode && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued cache download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a row that is not the
                                    // service's current track becomes STOPPED.
                                    if (!playingCurrent || !isCurrent) {
                                        // Cached file has been skipped
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (playingCurrent && isCurrent) {
                                // Current item is being played; update state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Examine all list items and make sure file flags are set;
                    // update flags and cache statuses as needed
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // File flag is set; check is file still exists
                                    boolean delete = true;
                                    if (cachingAllowed && activity.isCachedFile(item.fileName)) {
                                        delete = false;
                                    }
                                    if (delete) {
                                        // Cached file needs to be deleted
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Cached file downloaded; update cache status and file flag
                                        boolean exists = false;
                                        if (cachingAllowed && activity.isCachedFile(item.fileName)) {
                                            exists = true;
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    } // Else don't care about other item states
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
            // No UI resources to clean up
        }

        /**
         * Runs on the main thread; redraws rows only when a record changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Refresh the playlist view only
            boolean doUpdate = ((Boolean) result).booleanValue();

            if (!isCancelled() && doUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Follows playback broadcasts from the service. Each one is ignored unless the service plays
     * this activity's list, so playback of a different list does not touch these controls. After
     * any state change the rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                intent.getIntExtra(
                        "com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE",
                        0);
                // stateStr must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button and resets the time, so the controls do not
                    // keep the previous track's position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTextBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // The bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTextBlink();
                        // The title is blanked after a stop, except when it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing does a full refresh, which also restarts the one-second position
                        // poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTextBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped unless the title currently reads no_track, matching the Stopped case
                // above.
                String nowPlayingText = intent.getStringExtra(
                        "com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                final String noTrackStr = getString(R.string.no_track);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = noTrackStr;
                }
                else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(noTrackStr)) {
                        // Playback is stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent argIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt
     * the manager's list, reapply the persisted modes, sync it into the service and redraw; a
     * loaded list is also saved back at once, while an expansion was already asked to save itself.
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // playing is judged against the old list, before it is replaced: false with no
                // service or when the service holds a different list, true when the service has no
                // list or the same one. Example: a bound service with a null list gives true, so
                // the new list is pushed to it below.
                boolean playing = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static slot rather than the intent; an
                // empty slot leaves the current list untouched.
                Playlist loadedPlaylist = Audio368724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes read from preferences before the swap override whatever the stored
                    // file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playing) {
                        // Reload the service with the app playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // Restores the paused blink, as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (textBlinker != null) {
                                textBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No saved playlist, expand it from the resources
                expandPlaylist();
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean playing = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio368724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        // Reload the service with the app playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager's slot was empty.
                stopRefreshIndicator();
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio368724.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                String statusStr = intent.getStringExtra(
                        "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Only an expansion error needs UI work here, stopping the spinner; save and
                    // load errors change nothing.
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
