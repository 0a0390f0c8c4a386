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
import android.content.res.Resources;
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

public class Audio306513 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugLogging = true;

    // tracker activity name
    private static final String ACTIVITY = "Audio";

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     * _TRACK_INFO_PROGRESS_DIALOG is shown while track info is fetched, and its onPrepareDialog
     * starts the fetch.
     */
    private static final int _TRACK_INFO_DIALOG = 2;
    private static final int _TRACK_INFO_PROGRESS_DIALOG = 3;

    // handlers for child classes of AndromoActivity
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Used to build the package: URI that opens this app's write-settings screen and the PLAY
     * action name in the download-and-play context action.
     */
    private final static String PACKAGE_NAME = "com.melrovo.sholawatremik.albumremikterpoular";

    /**
     * -1 means no color chosen yet; onCreate replaces it with ColorUtils.getDefaultColor, and
     * afterwards it is only used to name the app in the fallback share text.
     */
    int themeColor = -1;

    /**
     * Private SharedPreferences file holding the shuffle and repeat modes. The two keys below
     * store enum name() strings that getSavedShuffleMode and getSavedRepeatMode read back with
     * valueOf, so only valid constant names may be written under them.
     */
    private final static String _AUDIO_PREFERENCES = "com.melrovo.sholawatremik.albumremikterpoular.AudioActivity";
    private final static String _PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String _REPEAT_MODE = "REPEAT_MODE";

    // activity request codes
    private final static int _PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // permission request codes
    private final static int _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE = 1;
    private final static int _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND = 2;
    private final static int _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND = 3;
    /**
     * Pending sound request: the request code (1 ringtone, 2 notification, 3 alarm) and the track
     * it targets. They live in fields because the write-settings and storage-permission steps
     * finish in later callbacks; -1 in either means nothing is pending, and the completion and
     * cancel paths reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // stream type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so quick repeated taps on shuffle or repeat
     * replace the visible text instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Track whose info is being fetched; non-null while a fetch is outstanding. It is saved in
     * onSaveInstanceState, restored in onCreate, and read by onPrepareDialog to decide what to
     * fetch.
     */
    private AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it as soon as results arrive.
     */
    private MetadataTask trackInfoTask;
    /**
     * Text of the track info dialog: written by showTrackInfo, read by onPrepareDialog, and
     * carried through the instance-state bundle so a recreated activity can rebuild the dialog
     * without fetching again.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
    trackInfoShoutcast, trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel. It is saved so
     * a recreated activity shows the dialog again, and in onCreate it makes the playlist load pass
     * a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * A uri that isNewHtml treats as already failed, so onPrepareDialog skips the live-stream
     * query for it. It is volatile so a value written on any thread is visible on the UI thread,
     * and it survives recreation through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * ARGB defaults until applyThemeColor runs: activeColor tints the controls and the on-state of
     * the shuffle and repeat indicators, indicatorColor their off-state.
     */
    private int activeColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * Background color for the music controls, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * serviceBound turns true only when the connection reports in, while serviceBindRequested
     * turns true as soon as bindService is called; onStart binds only when neither is set, so a
     * pending connection is not bound twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * The activity's current playlist. On connect it is replaced by the service's object when the
     * two match, and on each LOADED or EXPANDED broadcast by the manager's shared playlist; most
     * actions do nothing or show error_no_playlist while it is null.
     */
    private Playlist playlist;
    /**
     * Each flag gates both the context-menu entry and its handler in onContextItemSelected;
     * shareIconEnabled instead decides whether the toolbar share action is kept or removed.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareIconEnabled = true;

    // status
    private String statusText;

    // playlist manager data
    private boolean playlistExpandable;
    private PendingOperation pendingCacheState;

    // music service and manager
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects; the cache context actions fall back to sending
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it; the broadcasts handled
     * here stay inside the app process and arrive on the main thread.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so registration stays paired across start and stop
     * cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // handler
    private final Handler uiHandler = new Handler();

    // sync the cache in the background
    private CacheSyncTask cacheTask;

    // widgets
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshTrackList can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily. onStop nulls trackTitleView and seekBar so they are found again, and
     * playTrackAt nulls trackTitleView so the next refreshPlayerControls takes the service's
     * now-playing text.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The refresh item from the options menu, or null before onCreateOptionsMenu runs or when
     * needRefreshAction is false; the refresh animation is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers an animation requested before the menu existed;
     * needRefreshAction decides whether the menu keeps a refresh item at all. Both are saved in
     * the instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private TextView currentTimeView, totalTimeView;

    // blink state of the current time view
    private boolean blinkVisible = false;

    // widget updater
    private Runnable progressUpdater = new Runnable() {

        // Copies the service's position into the seek bar and the current time label, then reposts
        // itself one second later while the service is still playing. Once playback stops it no
        // longer reschedules, and refreshPlayerControls posts it again when it next sees the
        // service playing.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // get the position from the audioService
                    int current = audioService.getPosition();
                    // The bar's max was set from audioService.getDuration in
                    // refreshPlayerControls, so the position goes in as is; -1 from getPosition
                    // means no position and shows 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    // reset for the next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }

    };

    /**
     * Only one of the pair is visible at a time; updatePlayButtons swaps them and performs the
     * lookup if a field is still null.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; each key written there
     * has a matching read with the same key.
     */
    private final static String _TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String _TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String _TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String _TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String _TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String _TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String _GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private final static String _SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String _LAST_BAD_HTML = "LastBad7Html";

    private final static String _START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String _NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String _TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String _PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String _STATUS_TEXT = "StatusText";

    /**
     * Root of the inflated track info layout, created in onCreateDialog; onPrepareDialog fills its
     * children and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * Launch-intent extras; AutoPlayTrack is read only when there is no saved state, so a
     * recreated activity does not start playback again.
     */
    private final static String _EXTRA_FROM_NOTIFICATION = "fromNotification";
    private final static String _EXTRA_AUTOSTART = "AutoPlayTrack";
    /**
     * Track index requested by the launch intent, or -1. It stays set until both a playlist and a
     * connected service exist; then onServiceConnected or refreshTrackList consumes it once,
     * whether or not playback was allowed to start.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from track 0, consumed the same way as autoPlayTrack; onCreate resets it to
     * false.
     */
    private boolean startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    private int displayRotation = -1;

    /**
     * Builds the share text for one track: the title, then the non-empty album, artist and year in
     * that order inside parentheses, then the uri when hasShareableUri allows, all passed to the
     * listening_to string. For title "Song", album "Live", artist "Band" and no year the inner
     * text is "Song (Live, Band)"; with only an artist it is "Song (Band)". A null item gives an
     * empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String trackTitleText = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += album;
                        if (hasArtist) {
                            audioTitle += ", " + artist;
                            if (hasYear) {
                                audioTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        audioTitle += artist;
                        if (hasYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        audioTitle += year;
                    }
                    audioTitle += ")";
                }
                // A shareable uri is appended after one space, so "Song (Band)" becomes "Song
                // (Band)" followed by a space and the uri.
                if (audioItem.hasShareableUri()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.uri;
                }
                trackTitleText = audioTitle;
            } else {
                // Without a title the parenthesised details are skipped entirely and only the uri
                // remains, even when album or artist are set.
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    trackTitleText = audioItem.uri;
                }
            }
        }
        // listening_to is a format string whose single argument is the built text; it is formatted
        // even when the text is empty.
        return getString(R.string.listening_to, trackTitleText);
    }

    /**
     * Second permission step for setting a sound; the write-settings check has already passed in
     * onContextItemSelected or onActivityResult. The request code doubles as the
     * runtime-permission request code, so onRequestPermissionsResult can map the answer back to
     * the matching RingtoneManager type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // save context
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        // do we have the storage permission?
        int permissionWriteExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage permission already granted the sound is set at once, and the pending
        // context is cleared here because no permission callback will follow.
        if (permissionWriteExternalStorage == PackageManager.PERMISSION_GRANTED) {
            // we have the permission, use the saved context to set the ringtone
            switch (ringtoneType) {
                case _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // clear context
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            // The rationale flag is true after an earlier denial without "don't ask again"; then
            // the user confirms first, and OK issues the same request using the saved
            // permissionRequestCode.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                // explain why we need the WRITE_EXTERNAL_STORAGE permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // User pressed OK button
                                        ActivityCompat.requestPermissions(Audio306513.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }

                                    // Cancel or any other button drops the pending request, since
                                    // no permission request is made and onRequestPermissionsResult
                                    // will not run.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // user pressed Cancel button
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with back,
                                // drops the pending request the same way.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }

                        }
                );
            } else {
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    // load the playlist
    private void loadPlaylist(long maxAgeMillisecs) {
        // request the load
        Intent loadPlaylistIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.action.LOAD",
                null, this, Audio306513_PlaylistManager.class);
        // Asks Audio306513_PlaylistManager to read the playlist stored under this file name.
        // Nothing is returned here; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver.
        loadPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306513_playlist.json");

        // so we can age out the existing playlist
        loadPlaylistIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Delivers fetched metadata to the track info dialog. The task fields are cleared at once on
     * the calling thread, so a later cancel does not act on a finished task, and all view work is
     * posted to uiHandler, created with the activity on the main thread. A null result or the
     * ParsedResult.empty() sentinel, compared by reference, shows only the item's title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final ParsedResult info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   // remove the progress dialog
                                   removeDialog(_TRACK_INFO_PROGRESS_DIALOG);

                                   // did we get metadata?
                                   if (info != null && info != ParsedResult.empty()) {
                                       // we might still not have a stream title, if that's the case just show the stream name as the title
                                       String shoutcast;
                                       String eol = System.getProperty("line.separator");
                                       String title;
                                       // Example: item title "Radio" with song title "Song"
                                       // becomes "Radio", a blank line, then "Song"; an empty song
                                       // title leaves just "Radio".
                                       if (info.getSongTitle().length() > 0) {
                                           title = item.title + eol + eol + info.getSongTitle();
                                       } else {
                                           title = item.title;
                                       }

                                       // get the status string
                                       String status;
                                       // A status of 0 counts as offline and any other value as
                                       // online.
                                       if (info.status != 0) {
                                           status = getString(R.string.metadata_status_online);
                                       } else {
                                           status = getString(R.string.metadata_status_offline);
                                       }

                                       // create the Shoutcast string
                                       String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                       String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                                       String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                                       String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                                       // finally
                                       shoutcast = status + eol +
                                               current + eol +
                                               peak + eol +
                                               max + eol +
                                               bitrate;

                                       // save all the data
                                       trackInfoTitle = title;
                                       trackInfoShoutcast = shoutcast;

                                   } else {
                                       // metadata was corrupted or not available, just show the stream name
                                       trackInfoTitle = item.title;
                                       trackInfoShoutcast = "";
                                   }
                                   // Artist, album and year are blanked for every track shown this
                                   // way, so onPrepareDialog hides those rows; the description
                                   // comes from the playlist item, not from the fetched metadata.
                                   trackInfoArtist = "";
                                   trackInfoAlbum = "";
                                   trackInfoYear = "";
                                   trackInfoDescription = item.description;
                                   trackInfoScrollY = 0;

                                   // show the dialog
                                   showingTrackInfo = true;
                                   // onPrepareDialog fills the view only while showingTrackInfo is
                                   // true, which is why the flag is set before this call.
                                   showDialog(_TRACK_INFO_DIALOG);

                                   isNewHtml(item.uri);
                               }
                           }
            );
        }
    }

    // set ringtone, notification sound, or alarm sound
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // setAsRingtone requires external storage to write the file
        String state = Environment.getExternalStorageState();
        // The checks run in order, each ending with a long toast and no service call: external
        // storage mounted, a playlist, a valid index, a non-live item, and telephony when the type
        // is TYPE_RINGTONE. Only when all pass does SetRingtoneService receive the item, the
        // playlist folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String errorText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }

        // make sure we have a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get the item
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) :
                null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // only set from non-streams
        if (audioItem.type.isLiveStream()) {
            String errorText = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }

        // we can't set a ringtone on a WiFi-only device
        boolean hasTelephony = hasTelephony();
        // Notification and alarm sounds stay allowed without telephony; only the ringtone type is
        // refused.
        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String errorText = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }

        // start the service
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        // The folder goes along with the item because item uris can be relative to it, as the
        // asset path built in onPrepareDialog shows.
        setRingtoneIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Looks the label up on first use and reuses it; if the view is not in the layout the text is
     * simply dropped.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    // get the analytics event name
    private static String getEventName() {
        // Lower-cases ACTIVITY, giving "audio_event".
        return ACTIVITY.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted, which are the only types setAsRingtoneOrSound
     * receives here; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // get type name
        int typeResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeResourceId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeResourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeResourceId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(typeResourceId);
    }

    /**
     * Derives activeColor and indicatorColor and tints the player controls with them. -1 means use
     * the toolbar theme's primary text color, resolved through the toolbar_theme attribute; if
     * that attribute resolves to 0 the previous activeColor stays. Called with -1 from onCreate
     * and with the swatch's dark color from onToolbarSwatchReady.
     */
    private void applyThemeColor(int themeColor) {
        // get the theme color
        if (themeColor == -1) {
            // use the theme default primary color
            int toolbar_theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.resolveTheme(this, toolbar_theme));
            }
        } else {
            // use supplied toolbar_color
            activeColor = themeColor;
        }

        // get the theme accent color
        indicatorColor = activeColor;
        // toolbar_theme is resolved again here because the first lookup only happens on the -1
        // branch; when it resolves, indicatorColor becomes ThemeUtils' inactive variant of
        // activeColor.
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.resolveTheme(this, toolbar_theme),
                    activeColor);
        }

        // set the toolbar_color for the player controls
        ImageView imageView;
        // Play, pause, prev, next, the title and both time labels take activeColor; the shuffle
        // and repeat indicators take indicatorColor until updateShuffleIcon or updateRepeatIcon
        // retints them for the current mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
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
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // whether the app can write the global system settings
    private boolean canWriteSettings() {
        // do we have permission?
        boolean allowed = true;
        // Settings.System.canWrite exists from API 23; earlier versions need no runtime grant for
        // system settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    // whether the device has telephony
    private boolean hasTelephony() {
        // check the telephony
        boolean hasTelephony = true;
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no telephony. The ringtone menu entry and the ringtone path in setAsRingtoneOrSound
        // depend on this result.
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    // start the refresh menu item animation, or defer it until the menu item exists
    private void startRefreshAnimation() {
        // start
        if (refreshMenuItem != null) {
            // Shows the progress layout as the refresh item's action view. Without a menu item yet
            // the request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // stop the refresh menu item animation
    private void stopRefreshAnimation() {
        // stop
        if (refreshMenuItem != null) {
            // Removing the action view restores the normal refresh icon; the pending-start flag is
            // cleared as well so a later onCreateOptionsMenu does not restart the animation.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // clear the start flag
        startProgressWhenReady = false;
    }

    /**
     * Bound from onStart and from playTrackAt. On connect, the activity and the service settle on
     * one playlist. If the service holds a non-empty playlist that matches this one, the activity
     * adopts the service's object, so both share one current index. If the service holds nothing,
     * it gets this playlist. A different playlist is left playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService. The order is: show the service's state in the
        // controls, blink the time if paused on this playlist, settle the playlists, run any
        // pending auto-play, then reapply the saved shuffle and repeat icons over whatever the
        // service reports.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; audioService stays set
            // after a disconnect and is only cleared in onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // initialize controls
            refreshPlayerControls();

            // do we need to blink the currentTimeView?
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on this playlist makes the current time blink, the same cue
                // AudioServiceReceiver gives on a Paused broadcast.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // sync the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the activity's playlist is handed
                // over in that case too.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // same playlist, use the service's copy
                        playlist = servicePlaylist;
                        // startIndex and auto-play are reset each time a playlist is adopted or
                        // handed over, the same pair playTrackAt and the context actions reset
                        // before sending commands.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // restore the service from the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // do we want to autoplay? Only while the service is stopped or paused on
                // another playlist, as in refreshTrackList.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service plays another playlist,
                // canStart is false, so nothing starts and autoPlayTrack returns to -1; with the
                // service stopped, playTrackAt(2) runs. While playlist is still null this block is
                // skipped and the request waits for refreshTrackList after the load broadcast.
                if (autoPlayTrack >= 0) {
                    // start playback
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    // start playback
                    if (canStart) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }

            // service may have changed these, we want to ensure they are the
            // same as what was requested in the last session 
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only called when the connection is lost unexpectedly, not on unbindService;
            // audioService keeps its reference.
            serviceBound = false;
        }

    };

    /**
     * Connection for the audio cache service: on connect it sets audio_cache.dat as the active
     * file and preloads this activity's Audio306513_cache.dat; on disconnect cacheBound and
     * pendingCacheState are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // set the active file for the audio cache service
            audioCacheService.setActiveFile("audio_cache.dat");

            // preload the cache for this activity
            audioCacheService.preload("Audio306513_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheState = null;
        }

    };

    // toggles the current time view on every tick
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        // Each tick flips the current time label between visible and invisible; blinkVisible
        // starts false, so the first tick hides it. startCurrentTimeBlink stops the timer and
        // forces the label visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    // stop blinking and show the current time view
    private void startCurrentTimeBlink() {
        // Requires both the timer and the label; currentTimeView is only set after the first
        // setCurrentTimeText call.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // player controls
    private void refreshPlayerControls() {
        // see whether this is a different song
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Two states. When the service plays this playlist the seek bar is enabled, filled from
        // the service and the progress updater starts if playing; otherwise everything resets to
        // 0:00 and no_track and the list is redrawn to clear playing indicators. The seek bar is
        // looked up on every call because onStop nulls it.
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                // this is the currently playing playlist, initialize the seek bar
                seekBar.setEnabled(true);

                // and set the progress bar
                if (audioService.hasTrack()) {
                    // The max is the track duration, so service positions map straight onto the
                    // bar. The title below is taken from the service when the cached title view
                    // was dropped (onStop, playTrackAt), when no status was shown yet, or when it
                    // reads no_track; otherwise text set by broadcasts is kept.
                    seekBar.setMax(audioService.getDuration());

                    // get the current info
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // we must have the service's track title
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentText;
                    int currentPosition = audioService.getPosition();
                    // getPosition and getDuration return -1 when there is no value; both cases
                    // show 0:00, and the bar sits at 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);

                    // get the duration display
                    String totalText;
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalText = TimeFormatter.format(totalDuration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);

                    // start the progress updater
                    if (audioService.isPlaying()) {
                        // Posted with a one-second delay; progressUpdater then keeps itself going
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // set to 0
                    seekBar.setProgress(0);
                }

                // add the seek bar updater
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while this playlist is the
                                // service's; setProgress calls from the updater arrive with
                                // fromUser false and are ignored. The time label follows the drag
                                // even when no seek is sent.
                                if (!fromUser || audioService == null) {
                                    return;
                                }

                                if (Audio306513.this.isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // update the button icons
                updatePlayButtons(audioService.isPlaying());
            } else {
                // this is NOT the currently playing playlist, initialize the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // update the button icons
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // stop blinking the current time view
                startCurrentTimeBlink();

                // remove indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row lets the adapter drop any now-playing indicator for this
                // playlist.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a track by index: moves the playlist cursor, hands the whole playlist to the service
     * and sends its play action with TRACK_INDEX. Nothing is sent when the adapter has no item at
     * that index or the service is not connected; then only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        // set the index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // get the item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) :
                null;

        // start playback
        if (audioItem != null && audioService != null) {
            // transfer the playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // start playback
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
            // startService delivers the play command; dropping trackTitleView right after makes
            // the next refreshPlayerControls show the service's now-playing text, even when the
            // same file restarts at another position.
            startService(intent);

            // invalidate (we may start the same file at a different location)
            trackTitleView = null;

            // bind the audio service
            if (!serviceBound) {
                // Binds with the play intent itself when the connection is gone; when already
                // bound, the controls are refreshed directly because onServiceConnected will not
                // run again.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Saves through the manager service. The playlist object travels through setSharedPlaylist,
     * not as an intent extra, and is set just before the service is started. The answer comes back
     * as PLAYLIST_SAVED, which the receiver ignores, or as ERROR with ERROR_SAVING.
     */
    private void savePlaylistToFile() {
        // sync controller's playlist
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.action.SAVE",
                null, this, Audio306513_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio306513_playlist.json");
        Audio306513_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause and hides play while playing, and the reverse otherwise. isPlaying is combined
     * with isServicePlayingPlaylist, so a service playing another playlist still shows play on
     * this screen.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // updates the play and pause button icons
        isPlaying = isPlaying && isServicePlayingPlaylist();

        // update the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // update the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to activeColor; SEQUENTIAL and any
     * other mode set the shuffle drawable with indicatorColor. A switch on a null enum throws, so
     * callers pass getSavedShuffleMode or a constant.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // show shuffleMode icon
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // set the icon
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    // sequential, set the shuffle icon and set the
                    // toolbar_color to the indicatorColor
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    // shuffled, set the toolbar_color to the activeColor
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    // set the shuffle icon and set the
                    // toolbar_color to the indicatorColor
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shuffles the activity's playlist, then shuffles the service's copy only if hasSameOrder finds
     * the orders differ. When both fields hold the same object, the service copy is therefore not
     * shuffled a second time. With no local playlist, the service copy is always reshuffled. The
     * mode is stored so later launches restore it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // set the playlist
        if (playlist != null) {
            // The mode is written to whichever playlists exist. Switching to SEQUENTIAL only sets
            // the mode field; the shuffle call is made for SHUFFLE alone.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reshuffle the playlist
                playlist.shuffle();
            }
        }

        // set the service playlist
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // is the service playlist order different than the playlist's?
                boolean isChanged = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (isChanged) {
                    // shuffle the service playlist
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the UI
        updateShuffleIcon(shuffleMode);

        // set the preference
        SharedPreferences prefs = getAudioPreferences();
        // commit writes the file before returning; the stored name is what getSavedShuffleMode
        // reads on the next toggle, in onPrepareOptionsMenu and on the next launch.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat drawable in indicatorColor, ONE_TRACK the repeat-one drawable in
     * activeColor, and ALL_TRACKS the plain drawable in activeColor, so the color tells OFF from
     * ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // show repeat icon
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // set the player
        if (audioService != null) {
            // Unlike shuffle, repeat reaches the service through its setter rather than through
            // the service playlist's field; the activity playlist's field and the preference are
            // set as well so the choice survives restarts.
            audioService.setRepeatMode(repeatMode);
        }

        // set the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the UI
        updateRepeatIcon(repeatMode);

        // set the preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * This private file holds the two modes; the list position and player state go to
     * getPreferences(0) instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                _AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored. Enum.valueOf
     * throws IllegalArgumentException for an unknown name, so the key must only ever hold
     * ShuffleMode names, as setShuffleMode writes them.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // get the preference
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffle_mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    _PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // do we have one?
        if (shuffle_mode == null) {
            // do we have a playlist?
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                // use sequential
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Same as getSavedShuffleMode for the repeat mode, with OFF when nothing is stored;
     * setRepeatMode is the writer of this key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // get the preference
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeat_mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    _REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // do we have one?
        if (repeat_mode == null) {
            // do we have a playlist?
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                // repeat off
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    /**
     * Null or empty text shows nothing. The toast is made once with empty text and reused; setText
     * before show lets a second call replace the first message while it is still on screen.
     */
    private void showToast(String text) {
        // don't show an empty toast
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            // set the text
            toast.setText(text);

            // show the toast
            toast.show();
        }
    }

    /**
     * The same listener handles OK and Cancel, told apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); cancelListener covers back presses and outside taps, which trigger
     * neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // whether the cached file for the given path exists
    private boolean isCachedFilePresent(String filePath) {
        // False without a connected cache service or with a null or empty name; otherwise the
        // cache service maps the stored file name to a path and the file's existence is checked on
        // disk, which is why CacheSyncTask calls it from doInBackground.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // synchronizes the cache states with the playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; doInBackground reads these fields from
         * the background thread.
         */
        Audio306513 owner;

        /**
         * Reconciles each playlist item's cache entry with the files on disk and with the
         * service's playback. Without both a playlist and a cache service nothing changes. It
         * returns true when any entry changed, so onPostExecute redraws the list; the loops stop
         * early once the task is cancelled, as onStop does with cancel(true).
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            // check playlist and cache service
            if (owner.playlist != null && owner.audioCacheService != null) {
                // get cache policy
                boolean isCacheComplete = CacheSettings.isStorageAvailable();
                boolean isCachePrefetch = CacheSettings.isAutoDownloadEnabled();

                // is the service the same playlist?
                if (owner.audioService != null) {
                    // When the service is on another playlist, the AudioItem.empty() sentinel
                    // stands in as its current item, so no item here counts as current and every
                    // leftover PLAYING or STREAMING state is reset below.
                    boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // cycle through the playlist
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        // get the uri for this item
                        String fromUri = audioItem.uri;

                        // is this the service's current item?
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // clear it based on other criteria
                        if (owner.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

                            // A cached entry loses its flag when its file is gone; a DOWNLOADED
                            // entry gains the flag when its file exists and otherwise falls back
                            // to NONE. Example: a DOWNLOADED entry whose file was deleted becomes
                            // NONE and the list is marked changed.
                            if (cacheItem.cached) {
                                if (!(isCacheComplete && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    // cached file is not present
                                    owner.audioCacheService.setItemFlag(fromUri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheComplete && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    // cached file is still present, transition to kept state
                                    owner.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    // cached file is missing, reset to inactive
                                    owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            // get the item's state
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // prefetch?
                            if (isCachePrefetch && cacheState == CacheItem.CacheState.QUEUED) {
                                // Prefetch enqueues only QUEUED entries that are downloadable and
                                // not live streams, and enqueueing does not mark the list as
                                // changed.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // queue for caching
                                    owner.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }

                            // clear stale states
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentItem)) {
                                // Example: the service moved from track 3 to track 4; track 3
                                // still reads PLAYING and becomes STOPPED here, while track 4 gets
                                // its state from the service below.
                                owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // update this item state?
                        if (isPlayingPlaylist && isCurrentItem) {
                            // update the track state based on the playback status of the service
                            if (owner.audioService.isPlaying()) {
                                // For the service's current item its own state wins: playing gives
                                // STREAMING or PLAYING depending on isStreaming, paused gives
                                // PAUSED, and any other state leaves the entry as it was.
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // cycle through the playlist
                    int count = owner.playlist.size();
                    // Without a service there is no current item, so only file presence is
                    // reconciled; the continue statements skip entries that need no change,
                    // leaving playlistChanged false for them.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        // get the uri for this item
                        String fromUri = audioItem.uri;

                        // clear it based on other criteria
                        if (owner.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                if (isCacheComplete && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                // cached file is not present
                                owner.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCacheComplete && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    // cached file is still present, transition to kept state
                                    owner.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    // cached file is missing, reset to inactive
                                    owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Boxed because the task's result type is Object; onPostExecute casts it back.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when something changed, the task
            // was not cancelled and the view still exists.
            if (!isCancelled() && playlistChanged && owner.recyclerView != null) {
                // refresh the view
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // activity methods
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, since onCreate uses it without a null check;
        // the music_controls stub is optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // ParentChecker decides reachability of a parent screen for this activity, given the
        // "material" style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio306513_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the views, restores dialog and refresh state, reads an auto-play request and obtains
     * a playlist, either built here from resources or requested from the manager. The service is
     * bound later in onStart, so audioService is always null during this method and any auto-play
     * waits for onServiceConnected or the load broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Audio306513_activity_title);

        // inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            viewStub.setInflatedId(-1);

            // inflate the viewStub
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // handle button taps for the music controls
        if (playButton == null) {
            // Play and pause share this activity as listener with prev, next, shuffle and repeat;
            // onClick tells them apart by view id.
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
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // startup the recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never alter its own size, so
        // updates skip relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set the theme color
        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }

        // restore activity flags
        boolean isGettingTrackInfo = false;
        // isGettingTrackInfo ends true when the info dialog was showing or a fetch was
        // outstanding; it only affects the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            // get saved dialog state
            showingTrackInfo = savedInstanceState.getBoolean(_SHOWING_TRACK_INFO);
            isGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(_LAST_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(_GETTING_TRACK_INFO_ITEM);

            // a track info request was outstanding
            if (gettingTrackInfoItem != null) {
                isGettingTrackInfo = true;
            }

            // restore the track info contents
            trackInfoTitle = savedInstanceState.getString(_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(_TRACK_INFO_SCROLL_Y, 0);

            // restore status
            statusText = savedInstanceState.getString(_STATUS_TEXT);
            // The restored status text is shown at once; refreshPlayerControls later replaces it
            // with the service's text only if it reads no_track or the title view was dropped.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refresh flags
            startProgressWhenReady = savedInstanceState.getBoolean(_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(_PLAYLIST_IS_EXPANDABLE);
        }

        // get the track to play if requested
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not trigger auto-play a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(_EXTRA_AUTOSTART, -1);
            intent.getBooleanExtra(_EXTRA_FROM_NOTIFICATION, false);
        }
        startPlaybackPending = false;

        // can we load the playlist?
        if (!Audio306513_PlaylistManager.isLoading(this)) {
            // With the manager idle, an expandable playlist is loaded from storage with the
            // refresh action enabled and arrives by broadcast. The max age is 0 when an info
            // dialog is being restored and otherwise 86400000 ms, which is 24 hours.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio306513_track_types,
                    R.array.Audio306513_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0L : 86400000L);
            } else {
                // create an expander for this activity
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same album folder string is used by expandPlaylist and as the asset folder
                // fallback in onPrepareDialog. The playlist built here carries the saved modes and
                // this class name, and refreshTrackList then only sets the adapter and scroll
                // position because no service is connected yet.
                expander.path = "Audio306513/playlist_788986_688754_306513";

                // ... and initialize it with the resources
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio306513_track_files,
                        R.array.Audio306513_track_titles,
                        R.array.Audio306513_track_descriptions,
                        R.array.Audio306513_track_types);

                // set the origin
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;

                // restore the previous shuffle setting saved by this activity
                resourceExpander.shuffleMode = getSavedShuffleMode();

                // restore the previous repeat setting
                resourceExpander.repeatMode = getSavedRepeatMode();

                // set the parent activity
                resourceExpander.className = getClass().getName();

                // expand it
                playlist = resourceExpander.build();

                // restore the track list position
                refreshTrackList();
            }
        } else {
            // A load or expansion is already running, for example one started before recreation,
            // and its result will reach the receiver registered in onStart. needRefreshAction is
            // recomputed only on a fresh start because otherwise it was restored from the bundle.
            if (savedInstanceState == null) {
                // determine whether this is an expandable playlist
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio306513_track_types,
                        R.array.Audio306513_track_files);
                needRefreshAction = playlistExpandable;
            }

            // get indication from manager whether a playlist is expanding
            if (Audio306513_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // update the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply the theme (which may be no theme)
        applyThemeColor(-1);
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission. With
     * the grant given, the saved request moves on to the storage-permission step; otherwise the
     * pending request is dropped. Every request code is also passed to AndromoActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle activity request codes
        switch (requestCode) {
            case _PERMISSION_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // write permission was granted, restart the attempt
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    // cancel the attempt
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        // let AndromoActivity handle the rest
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers the storage request issued with codes 1 to 3; a grant resumes setAsRingtoneOrSound
     * for the saved track with the matching RingtoneManager type. A denial or an empty
     * grantResults array, which an interrupted request produces, does nothing, and the pending
     * context is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // handle the permission results
        switch (requestCode) {
            case _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE: {
                // The request is cancelled if the permission is denied
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted, restart the attempt
                    int trackIndex = permissionTrackIndex;
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND: {
                // The request is cancelled if the permission is denied
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted, restart the attempt
                    int trackIndex = permissionTrackIndex;
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case _PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND: {
                // The request is cancelled if the permission is denied
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted, restart the attempt
                    int trackIndex = permissionTrackIndex;
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // clear context
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Dispatches taps on the music controls by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the activity's playlist to the service and asks it to start at the playlist's
        // current index, or 0 without a playlist; nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX",
                        playlist != null ?
                                playlist.getCurrentIndex() :
                                0);
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            // Pause and stop are sent whichever playlist the service is on.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // service will handle illegal calls
            if (isServicePlayingPlaylist()) {
                // move the service back
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // When the service is not on this playlist only the activity's cursor steps back
                // and the list is redrawn; the next Play then starts there because it sends
                // getCurrentIndex.
                if (playlist != null) {
                    // reverse the playlist
                    playlist.previous();

                    // update the views
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // no playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.next) {
            // service will handle illegal calls
            if (isServicePlayingPlaylist()) {
                // advance the service
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Same split as prev; the local step is reported to Playlist as
                // AdvanceReason.MANUAL.
                if (playlist != null) {
                    // advance the playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // update the views
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // no playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // get the latest settings
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            // toggle shuffle mode
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // turn shuffleMode on
                String messageText = getString(R.string.audio_shuffle_is_on);
                // The toggle reads the saved preference rather than the playlist field, so it
                // works before a playlist exists; SEQUENTIAL turns shuffle on and any other value
                // turns it off.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, messageText);
            } else {
                // turn shuffleMode off
                String messageText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, messageText);
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // get the latest settings
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // change repeating mode
            switch (repeatMode) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown mode
                // returns without change.
                default:
                    return;

                case OFF: {
                    // repeat current
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    // repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    // repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
            return;
        }
    }

    /**
     * A row tap plays at once, even when the service is on another playlist, because playTrackAt
     * hands this playlist over.
     */
    @Override
    public void onItemClick(int position) {
        // do nothing for separators
        if (position < 0) {
            return;
        }

        // play the selected track
        playTrackAt(position);

        // analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The row position becomes every entry's item id and
     * the group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
     * which onContextItemSelected reads back. An invalid position gives an empty menu; track info
     * needs a non-null item and ringtone also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Recovers the track from the item id and the action from the group id. Sound groups need the
     * write-settings grant, then storage; share builds the same text as buildNowPlayingText; track
     * info opens the progress dialog whose prepare step starts the fetch. Groups 11 to 19 act on
     * the cache service and playback. A case that breaks reaches the final return true, so the
     * event is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent contextIntent;
        // The item id is the track position set in onCreateItemContextMenu. -1 marks an item not built
        // there.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // check whether we have permission
                if (ringtoneMenuEnabled) {
                    // Write settings comes first: with it the flow goes on to the storage step,
                    // and without it the user is sent to the system screen and the flow resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(_PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(_PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    // check whether we have permission
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(_PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(_PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    // check whether we have permission
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(_PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(_PERMISSION_REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItems = playlist.getItem(trackIndex);
                        if (audioItems != null) {
                            String trackTitleText = buildNowPlayingText(audioItems);
                            if (trackTitleText.length() == 0) {
                                trackTitleText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                            }

                            // create the share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitleText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case 6: {
                // get the playlist index
                if (playlist != null) {
                    AudioItem audioItems = playlist.getItem(trackIndex);
                    if (audioItems != null) {
                        audioItems.type.isLiveStream();

                        // start the track info progress dialog
                        gettingTrackInfoItem = audioItems;
                        // The item is recorded before showDialog because onPrepareDialog reads
                        // gettingTrackInfoItem to decide what to fetch.
                        showDialog(_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItems = playlist.getItem(trackIndex);
                    if (audioItems != null && audioItems.isDownloadable() && !audioItems.type.isLiveStream()) {
                        // create the play intent
                        int playIntentRequestCode = RequestCodes.next();
                        Playlist playlistForPendingIntent = playlist;
                        String title = audioItems.title;

                        // create the play pendingIntent
                        Intent intent = new Intent(PACKAGE_NAME + ".audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);

                        // put the playlist ID to intent
                        if (playlistForPendingIntent != null) {
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", playlistForPendingIntent.id);
                        }
                        // The manager prefix, the playlist id, the title and a pending LOAD
                        // request for the stored playlist file travel with the play intent, giving
                        // its receiver the playlist's identity and a way to load it.
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio306513_PlaylistManager.getPackagePrefix());

                        // put the name if there is one
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", title);
                        }

                        // put the playlist load intent
                        Intent loadIntent = Audio306513_PlaylistManager.createLoadIntent(this, "Audio306513_playlist.json");
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        // get the pending play intent from the service
                        PendingIntent refreshPendingIntent = PendingIntent.getService(this,
                                playIntentRequestCode, intent, 0);
                        if (refreshPendingIntent != null) {
                            // With the cache service connected the download is requested directly
                            // and handed the pending play intent; otherwise a DOWNLOAD intent
                            // starts AudioCacheService with AUTOPLAY true and the same pending
                            // intent.
                            if (audioCacheService != null) {
                                // cache the audio and play...
                                audioCacheService.download(audioItems.uri,
                                        false, true, refreshPendingIntent);
                            } else {
                                // start the service to transfer the URI and autoplay flag
                                Intent cacheServiceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItems.uri);
                                cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", refreshPendingIntent);
                                startService(cacheServiceIntent);
                            }

                            // analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queue only: the same downloadable, non-live check as group 11, but with AUTOPLAY
            // false and no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItems = playlist.getItem(trackIndex);
                    if (audioItems != null && audioItems.isDownloadable() && !audioItems.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItems.uri);
                        } else {
                            // just add the item to the queue
                            Intent cacheServiceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItems.uri);
                            cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs a connected cache service; there is no intent fallback for it.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItems = playlist.getItem(trackIndex);
                    if (audioItems != null) {
                        audioCacheService.cancelDownload(audioItems.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // start playing the selected item
                playTrackAt(trackIndex);

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause, stop and clear state act only when this playlist is the one the service plays
            // and the selected track passes isCurrentIndex.
            case 16: // pause
            {
                if (audioService != null && playlist != null) {
                    // did we select the current track of the playing playlist?
                    boolean sameFile = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (sameFile) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // pause playback
                        contextIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(contextIntent);
                        return true;
                    }
                }
                break;
            }

            case 17: // stop
            {
                if (audioService != null && playlist != null) {
                    // did we select the current track of the playing playlist?
                    boolean sameFile = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (sameFile) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // stop playback
                        contextIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(contextIntent);
                        return true;
                    }
                }
                break;
            }

            case 18: // clear state
            {
                // For the track the service is playing from this playlist, clearing state seeks it
                // back to 0; the cached progress of the row is reset to 0 whenever the cache
                // service is connected, and the list is redrawn to show the reset.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean isReconfigured = false;
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        isReconfigured = true;
                    }

                    // reset the cached progress
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        isReconfigured = true;
                    }

                    // update view
                    if (isReconfigured) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: // clear cache
            {
                // Deletion goes through the connected cache service or, when it is not connected,
                // through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItems = playlist.getItem(trackIndex);
                    if (audioItems != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItems.uri);
                            return true;
                        }
                        Intent cacheServiceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItems.uri);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call up
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves everything onCreate restores: the outstanding fetch item, the info dialog's text and
     * scroll, the refresh flags and the status text. The scroll is read live from the dialog's
     * scroll view, since trackInfoScrollY is only updated here and in showTrackInfo.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // always call up
        super.onSaveInstanceState(savedState);

        // save an outstanding track info request
        if (gettingTrackInfoItem != null) {
            savedState.putParcelable(_GETTING_TRACK_INFO_ITEM, gettingTrackInfoItem);
        }

        // save most recent BadHtml
        savedState.putString(_LAST_BAD_HTML, lastBadHtml);

        // save track info contents
        savedState.putBoolean(_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll_view = trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null) {
                trackInfoScrollY = scroll_view.getScrollY();
                savedState.putInt(_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // refresh state
        savedState.putBoolean(_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedState.putBoolean(_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // save the current status text
        savedState.putString(_STATUS_TEXT, statusText);
    }

    /**
     * Creates the two managed dialogs. Activity caches them by id and calls onPrepareDialog before
     * each show, which is where content is filled and work started; removeDialog discards the
     * cached instance so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // handle standard dialogs
        Dialog dialog;
        switch (dialogId) {
            case _TRACK_INFO_DIALOG: {
                // show the track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog provides the container; the
                // view is kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog from being shown again after
                                // recreation and makes onSaveInstanceState skip the scroll
                                // capture.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }

            case _TRACK_INFO_PROGRESS_DIALOG: {
                // show the progress dialog while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog cancels the task with interruption allowed
                    // and removes the dialog, so managed-dialog restore does not show it again and
                    // restart the fetch through onPrepareDialog.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the task
                        if (trackInfoTask != null) {
                            // cancel the outstanding task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // keep dialog from coming back
                            removeDialog(_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog or starts the fetch for the progress dialog. Because it runs on every
     * show, including the automatic re-show after recreation, a restored gettingTrackInfoItem
     * restarts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == _TRACK_INFO_DIALOG) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // A null or empty title falls back to track_has_no_title.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider line and a text; all three hide together
                // when the value is null or empty and show together otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    // hide artist
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    // show artist
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // album
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    // hide album
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    // show album
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // year
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    // hide year
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    // show year
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // shoutcast
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    // hide shoutcast
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    // show shoutcast
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // description
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll position is restored only in this branch, after the description
                // text is set.
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    // hide description
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    // show description
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            // Posting defers scrollTo until the view has been laid out with the
                            // new text; before layout there is no content height to scroll
                            // through.
                            scroll_view.post(new Runnable() {
                                                 @Override
                                                 public final void run() {
                                                     scroll_view.scrollTo(0, trackInfoScrollY);
                                                 }
                                             }
                            );
                        }
                    }
                }
            }
        } else if (id == _TRACK_INFO_PROGRESS_DIALOG) {
            // make sure we have something to work on
            final AudioItem audioItem = gettingTrackInfoItem;
            // The item is captured in a final local so the callbacks below still refer to it after
            // gettingTrackInfoItem is cleared.
            if (audioItem != null) {
                // start the task
                if (audioItem.type.isLiveStream()) {
                    // only retry a stream whose html did not fail last time
                    if (isNewHtml(audioItem.uri)) {
                        // record the outstanding request
                        gettingTrackInfoItem = audioItem;

                        // create a new live stream info task
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new RemoteInfoCallback(this, audioItem));
                        // Live streams are queried remotely with the uri as the only argument; a
                        // uri equal to lastBadHtml skips the query and the item's own data is
                        // shown at once.
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // show the track data right away
                        showTrackInfo(audioItem, ParsedResult.empty());
                    }
                } else {
                    // record the outstanding request
                    gettingTrackInfoItem = audioItem;

                    // listener for the file metadata tasks
                    MetadataTask.MetadataCallback metadataListener = new MetadataTask.MetadataCallback() {
                        @Override
                        public void metadataTaskResults(MetadataResult result) {
                            // Both the asset and file tasks report through this callback, which
                            // hands the parsed result to showTrackInfo.
                            showTrackInfo(audioItem, result.getParsedResult());
                        }
                    };

                    // execute different type depending on file asset
                    if (audioItem.isAsset()) {
                        // Assets are opened as file descriptors relative to the playlist folder:
                        // folder F and uri a.mp3 give F/a.mp3, and an empty folder leaves the uri
                        // unchanged.
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            // get the audio file path
                            String assetFilePath = audioItem.uri;
                            // Asset locations are relative to the playlist's folder, which is
                            // the album's folder while a restored screen still loads its playlist.
                            String folderPath = playlist != null ? playlist.folder : "Audio306513/playlist_788986_688754_306513";
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetFilePath = folderPath + "/" + assetFilePath;
                            }

                            // open it
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilePath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException error) {
                            // log it
                            error.printStackTrace();

                            // reset the task
                            trackInfoTask = null;
                            // openFd fails for a missing asset or one stored compressed; the fetch
                            // is abandoned and only basic info is shown.
                            gettingTrackInfoItem = null;

                            // Posted so the removal and fallback run after showDialog has finished
                            // with this dialog.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // remove the progress dialog
                                        removeDialog(_TRACK_INFO_PROGRESS_DIALOG);

                                        // show basic info
                                        showTrackInfo(audioItem, ParsedResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items pass their uri straight to FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // remove the progress dialog
                if (uiHandler != null) {
                    // With nothing to fetch, the progress dialog is removed once showDialog
                    // returns.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items, and replays a refresh animation requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add the options menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // get the share menu
        if (shareIconEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // set the icon
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove share
            menu.removeItem(R.id.share);
        }

        // remove refresh only if not needed
        if (needRefreshAction) {
            // save a reference to the Refresh menu item so we can start/stop the progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // remove progress animation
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
     * Cancels the info task with interruption allowed and drops the service reference; the
     * connection itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        // kill any task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // remove the music service
        audioService = null;

        // always call up
        super.onDestroy();
    }

    /**
     * Items not handled here, and repeat choices made without a playlist, go to AndromoActivity,
     * whose false result is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isChecked = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                isChecked = true;
                break;
            }

            case R.id.refresh: {
                // cache the track list position and expand the playlist
                savePlaybackState();
                // The list position was saved just before so refreshTrackList can scroll back to
                // it when the EXPANDED broadcast arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isChecked = true;
                break;
            }

            // Shuffle and repeat choices from the menu pass no toast text, unlike the indicator
            // buttons.
            case R.id.shuffle_mode_on: {
                // turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                // turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // turn repeating off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isChecked = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                // set to repeat single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isChecked = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                // set to repeat all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isChecked = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isChecked = true;
                break;
            }

            case R.id.share: {
                // share the current song text
                String trackTitleText = "";
                // The service's now-playing text is used whenever it has a track, even one from
                // another playlist; only without a track does the text come from this playlist's
                // current item. Example: service text "Song" plus a shareable uri give the
                // listening_to text for "Song", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    // get title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // get the song title
                        trackTitleText = getString(R.string.listening_to,
                                title);
                    }

                    // get the current media item
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        // get the source
                        if (trackTitleText.length() > 0) {
                            trackTitleText += " ";
                        }
                        trackTitleText += currentItem.uri;
                    }
                } else {
                    // get the current song title
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitleText = buildNowPlayingText(
                                playlist.getCurrentItem());
                    }
                }
                // Nothing to share falls back to the listening_to text built from
                // ColorUtils.getDisplayName for themeColor.
                if (trackTitleText.length() == 0) {
                    trackTitleText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                }

                // create the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitleText);
                startActivity(intent);
                isChecked = true;
                break;
            }
        }
        if (!isChecked) {
            isChecked = super.onOptionsItemSelected(item);
            if (!isChecked) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A locally built
     * playlist is set as the shared one first; the EXPAND intent then carries the array ids, the
     * same file name loadPlaylist reads and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING, stops the refresh animation started at the end.
     */
    private void expandPlaylist() {
        // create an expander for this activity
        Intent expandPlaylistIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio306513_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio306513/playlist_788986_688754_306513";

        // set the origin
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;

        // restore the previous shuffle setting
        expander.shuffleMode = getSavedShuffleMode();

        // restore the previous repeat setting
        expander.repeatMode = getSavedRepeatMode();

        // set the parent activity
        expander.className = getClass().getName();

        // build the playlist and set it as the shared playlist
        Audio306513_PlaylistManager.setSharedPlaylist(expander.build());

        // add the arrays
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio306513_track_files);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio306513_track_titles);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio306513_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio306513_track_types);

        // add properties
        expandPlaylistIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio306513_playlist.json");
        expandPlaylistIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // animate the menu item
        startRefreshAnimation();
    }

    // whether the html differs from the last one that failed
    private boolean isNewHtml(final String html) {
        // False for a null uri, so a live stream without a uri is never queried; otherwise true
        // unless the uri equals lastBadHtml.
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll position and runs any pending auto-play. The activity is passed three times: as
     * context and as the item-click and context-menu listeners.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // init the recyclerView widget with the playlist
        if (recyclerView.getAdapter() == null) {
            // set the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio306513));
        } else {
            // else update the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // get the shared preferences
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            // listIndex is written by savePlaybackState on pause and before a refresh; 0 when
            // nothing was saved yet.
            int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);

            // restore the track list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // start a requested playback
        if (playlist != null && audioService != null) {
            // Auto-play goes ahead only when the service is stopped, or is paused on a different
            // playlist. Otherwise the request is dropped. Both pending flags are cleared either
            // way, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean reverseSync = playlist.matches(audioService.getPlaylist());

                // start playback if stopped, or paused on another playlist
                boolean resumeAction = audioService.isStopped() || (audioService.isPaused() && !reverseSync);
                // Example: the service is paused on this same playlist, so resumeAction is false
                // and its paused position is kept instead of jumping to the requested track.
                if (resumeAction) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean reverseSync = playlist.matches(audioService.getPlaylist());

                // start playback if stopped, or paused on another playlist
                boolean resumeAction = audioService.isStopped() || (audioService.isPaused() && !reverseSync);
                if (resumeAction) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Stores in the activity-private preferences the first fully visible row, plus the playlist's
     * player state name and current index. findFirstCompletelyVisibleItemPosition gives
     * NO_POSITION when no row is fully visible, such as for an empty list, and that is stored as
     * 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // get the track list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // save the track list position
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // save playlist stuff too
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Runs before each display of the menu and checks the entries matching the saved modes, read
     * from preferences so they reflect the last choice even before a playlist is loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // find the shuffle menu
        MenuItem shuffleMenuItem = menu.findItem(
                R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // check the current mode
                Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();
                int item_id;
                item_id = shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(item_id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // find the repeating menu
        MenuItem repeatingMenuItem = menu.findItem(
                R.id.repeat_mode);
        if (repeatingMenuItem != null) {
            SubMenu repeatSubMenu = repeatingMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // select the current repeat menu item
                int item_id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatingMode = getSavedRepeatMode();
                switch (repeatingMode) {
                    case OFF: {
                        item_id = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS: {
                        item_id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        item_id = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem itemItem = repeatSubMenu.findItem(item_id);
                if (itemItem != null) {
                    itemItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: after coming back from the background, the manager's stored
     * status decides between expanding again from resources (EXPANDED) and reloading the saved
     * file with a 24-hour max age (SAVED); any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        // always call up
        super.onRestart();

        // see if stored data was changed
        if (playlistExpandable) {
            AdManager.refresh();

            // did we get a different playlist?
            PlaylistStatus status = Audio306513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // new playlist in Resources
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // saved list in storage
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * First permission step: saves the pending request, then asks for confirmation before opening
     * the system write-settings screen; the outcome returns to onActivityResult with request code
     * 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // save context
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        // ask the user to allow writing the system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User pressed OK button: open the write settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen for this app directly
                                // instead of the full list of apps.
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, _PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // user pressed Cancel button: cancel the attempt
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the attempt
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }

                }
        );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Activity calls this between onStop and onDestroy when it is being recreated for a
        // configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // hands the new playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping its place. If
        // the service holds a playlist that matches does not match, it is left untouched and
        // nothing is handed over. Otherwise the new playlist first takes the service's current
        // index and playback state, and then the service adopts it. A service with no playlist
        // simply adopts the new one.
        if (audioService != null && newPlaylist != null) {
            // get the playlist being played by the service
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's playlist with the new object itself. Any other instance, even one that
                // matches reports equal, goes through the index search below. Only the very same
                // object skips it.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // a different playlist is playing, leave the service alone
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // this is the service's current track index
                    int service_index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is the one it is
                    // playing; otherwise the playing item is looked up in the new playlist, first
                    // as an item, then by uri. Example: the service plays b.mp3 at index 4 and the
                    // new playlist holds it at index 1, so newPlaylist's current index becomes 1;
                    // if absent, the index stays as built.
                    if (service_index == -1 || !AudioItem.areSame(servicePlaylist.getItem(service_index), audioService.getCurrentItem())) {
                        // find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            service_index = newPlaylist.indexOf(currentItem);
                            if (service_index == -1) {
                                service_index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            service_index = -1;
                        }
                    }

                    // if we have an index, set it
                    if (newPlaylist.isValidIndex(service_index)) {
                        newPlaylist.setCurrentIndex(service_index);
                    }
                }

                // transfer the playback state to the new playlist
                newPlaylist.playerState = audioService.getState();
            }

            // set the active playlist for the service
            audioService.setPlaylist(newPlaylist);
            // Reached unless the early return above fired. When the service already had a
            // playlist, newPlaylist also took over its playback state first; in every case the
            // service now holds the new object.
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the manager's results on the main thread. LOADED and EXPANDED adopt the shared
     * playlist with the saved modes, NOT_LOADED falls back to expanding from resources, and ERROR
     * only matters for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // did the playlist load from storage?
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is this the one the Service is playing?
                boolean is_playing =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // get stored repeat and shuffle modes
                Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
                // is_playing above was taken before playlist is replaced, so it compares the
                // service with the previous playlist, and a service without a playlist counts as
                // playing it. The saved modes are read now and applied to the new object,
                // overriding any modes stored with it.
                Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();

                // get the new playlist
                Playlist sharedPlaylist = Audio306513_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // set it
                    playlist = sharedPlaylist;

                    // restore the repeat and shuffle mode
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // update the service's playlist and transfer the state
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    // update repeat and shuffle settings for the activity
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // save the playlist to storage
                    savePlaylistToFile();

                    // save the new playlist to the music service
                    if (is_playing) {
                        // When the service was on the previous playlist it is pointed at the new
                        // object here, even where syncServicePlaylist left it alone, so both hold
                        // the same object afterwards.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // refresh the player controls
                    refreshPlayerControls();

                    // start playback reminder
                    if (audioService != null &&
                            isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // start blinking the current time view
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            // there is no last playlist to read
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
                return;
            }

            // was the playlist expanded from the resources?
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // is this the one the Service is playing?
                boolean is_playing =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // get stored repeat and shuffle modes
                Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();

                // get the new playlist
                Playlist sharedPlaylist = Audio306513_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // set it
                    playlist = sharedPlaylist;

                    // restore the repeat and shuffle mode
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // update the service's playlist and transfer the state
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    // update repeat and shuffle settings for the activity
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // save the new playlist to the music service
                    if (is_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // expanding finished (even if it didn't expand)
                stopRefreshAnimation();
                return;
            }

            // some other error occurred
            if (!"com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.ERROR".equals(action)) {
                // stop the animation if there was an expanding error
                String statusName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name for valueOf;
                    // saving and loading errors change nothing here, and only ERROR_EXPANDING ends
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the service, registers the receivers and shows the current control state. The bind
     * happens once per start cycle, guarded by both flags, and each receiver is registered only
     * while absent, matching the unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get last PlayerType used
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the music playback service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // show the current state
            Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null,
                    this, AudioService.class);
            // bindService passes this intent to the service's onBind, not to onStartCommand.
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // do we need to set the UI?
        if (audioServiceReceiver == null) {
            // register the media player broadcast receivers
            IntentFilter audioServiceFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // do we need the SetRingtoneReceiver?
        if (setRingtoneReceiver == null) {
            // register the SetRingtoneService broadcast receiver
            IntentFilter setRingtoneFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the broadcast receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // do we need the PlaylistManagerReceiver?
        if (playlistManagerReceiver == null) {
            // register the playlist manager broadcast receiver
            IntentFilter playlistManagerFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306513.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the broadcast receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // update the status
        refreshPlayerControls();
    }

    /**
     * Reverses onStart and saves: the playlist is written when expandable and no save is already
     * running, the cache task is cancelled, the service is unbound, the receivers are
     * unregistered, cached views are dropped and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist state to storage if the playlist is expandable
        if (playlistExpandable && !Audio306513_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // cancel the cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind the service
        if (serviceBound || serviceBindRequested) {
            // Unbinding is valid as soon as bindService was called, even before
            // onServiceConnected, which is why serviceBindRequested alone is enough.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // unregister the broadcast receivers, if they were registered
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

        // erase widget references so they are looked up again
        trackTitleView = null;
        // seekBar is looked up again by refreshPlayerControls and by the Stopped branch of
        // AudioServiceReceiver.
        seekBar = null;

        // stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * -1 for the primary color means no swatch color, leaving the controls' background unchanged;
     * the dark color goes to applyThemeColor, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // set the theme color
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // change the color of the music controls to the toolbarColor
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // apply the toolbar colors
        applyThemeColor(primaryDarkColor);
    }

    // player control widgets updates
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Service broadcasts are ignored unless the service is playing this playlist, so another
         * playlist's playback never moves these controls. A STATE_CHANGED broadcast updates
         * buttons, blink and progress for the state and then redraws the list's indicators.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                // this is not the playlist the service is playing, ignore this
                return;
            }

            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {
                // get the state
                String stateString = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);

                // use the state
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // anything else.
                switch (playbackState) {
                    // Preparing already shows pause and resets the time to 0:00 before any
                    // position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // update buttons
                        updatePlayButtons(true);

                        // stop blinking the current time view
                        startCurrentTimeBlink();

                        // reset the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // seekBar may have been nulled by onStop, so it is looked up again before the
                    // reset.
                    case Stopped: {
                        // reset the progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // update buttons
                        updatePlayButtons(false);

                        // stop blinking the current time view
                        startCurrentTimeBlink();

                        // clear the track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked unless it already reads no_track, which stays
                            // in place.
                            setTrackTitle("");
                        }
                        break;
                    }

                    // refreshPlayerControls sets the seek bar max for the current track and
                    // restarts the progress updater.
                    case Playing: {
                        // update the song and buttons
                        refreshPlayerControls();
                        updatePlayButtons(true);

                        // stop blinking the current time view
                        startCurrentTimeBlink();
                        break;
                    }

                    // The label keeps blinking while paused until a Preparing, Stopped or Playing
                    // state calls startCurrentTimeBlink.
                    case Paused: {
                        // update the buttons
                        updatePlayButtons(false);

                        // start blinking the current time view
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // refresh the indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {
                // track playback position changed
                if (seekBar != null) {
                    // The bar and label move only when the seek bar is known; a missing extra
                    // gives position 0.
                    int position = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the new text
                String newText = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");

                // Example: while the service is stopped and the title shows "Song", a non-empty
                // text still blanks it; an empty or missing text shows no_track.
                if (newText != null && newText.length() != 0) {
                    // blank the title if the service has stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    // show no track for an empty text
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if (!"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows the service's message in the title area when one is
                // given, replacing the now-playing text.
                String message = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Uses matches rather than ==, so another instance that matches accepts still counts as the
     * playing playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // is this the currently playing playlist
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the view is missing, because refreshPlayerControls, the
     * Stopped branch and onSaveInstanceState compare or save it independently of the view.
     */
    private void setTrackTitle(String title) {
        // remember the status text
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

}
