/*
 * Runs the screen for one fixed list of audio tracks: a RecyclerView of rows plus a control bar,
 * with playback done by AudioService, which the activity binds in onStart and unbinds in onStop.
 * The playlist is either built straight from resource arrays or, when those arrays need expanding,
 * obtained from Audio306492_PlaylistManager. That manager loads, expands and saves a JSON file,
 * and its answers arrive as local broadcasts that PlaylistManagerReceiver applies. Each playlist
 * that arrives is reconciled with the one the service holds, and control taps, seek drags and
 * context-menu actions become intents or calls to the audio service and the cache service. Service
 * broadcasts update the controls only while the service plays a playlist matching this one.
 * Shuffle and repeat modes live in shared preferences and are copied into both playlists, and the
 * track-info dialog runs a metadata task for the chosen item before showing its result.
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

public class Audio306492
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean enabled
            = true;
    /**
     * One static checker is shared by every instance of this screen; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();
    /**
     * Background color last given to the controls bar; onToolbarSwatchReady sets and applies it
     * only when the swatch color is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as StatusText and compared with the no_track string in several places to decide
     * whether a new title may replace the current one.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. After onStop
     * unbinds, it can still refer to the service while serviceBound is false, so callers check it
     * for null rather than relying on the flag.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is created and registered in onStart only when its field is
     * null, and unregistered and set back to null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Several context-menu actions fall back to sending an
     * intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root view of the track-info dialog, replaced each time dialog 2 is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. showTrackInfo resets it to 0 for each new
     * item, onSaveInstanceState captures it while the dialog shows, and onPrepareDialog scrolls
     * back to it.
     */
    int trackInfoScrollY;
    /**
     * The six track-info strings are filled by fillTrackInfo, written to and read from the saved
     * state, and shown by onPrepareDialog, where a null or empty string hides that section
     * together with its heading and divider.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 shows. It is parcelled into the
     * saved state, and onCreate treats a restored non-null value as a pending track-info request.
     */
    AudioItem gettingTrackItem;
    /**
     * Metadata task now running for gettingTrackItem. showTrackInfo clears it when results arrive,
     * and both the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri that the last live-stream fetch reported as bad HTML, or null. isNewHtml compares
     * against it, so a second info request for the same stream skips the fetch and shows an empty
     * result. Saved under the key LastBad7Html.
     */
    private volatile String lastBadHtml;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Assigned in onCreate and afterwards used without null checks, so the layout set in
     * setContentView must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, held only while needRefreshAction is true; setting its
     * action view to refresh_action_view shows the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the animation once refreshMenuItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and its cancel clear it. When it is
     * true on recreation, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced by the service's instance when the two match
     * on connect, and by the manager's result when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private PendingOperation pendingPlayback;
    /**
     * Views are cached after the first findViewById. onStop clears seekBar and titleView, and
     * playTrack clears titleView, so the next access looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from ColorUtils, and the share actions pass it
     * to ColorUtils.getDisplayName for the fallback text.
     */
    int defaultColor
            = -1;
    /**
     * Permission request waiting for an answer, as request code and track index; -1 in either
     * means none. Both survive the rationale dialog and the trip to the system settings screen,
     * and each exit path of that flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the shown one instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Starting value for both tints until applyThemeColors runs from onCreate and again when the
     * toolbar swatch arrives. The secondary tint colors the shuffle and repeat indicators when
     * they are inactive.
     */
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;
    /**
     * serviceBindingRequested is set when bindService is called and serviceBound when the
     * connection arrives. onStart binds only if both are false, and onStop unbinds if either is
     * true, so a bind that is still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;
    /**
     * All five flags are true, so every context-menu entry and the share action are offered; the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick: true shows the time label, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. showTrackInfo and
     * onPrepareDialog use it to run dialog changes after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, read from the AutoPlayTrack extra of the launching intent on
     * first creation only; -1 means none. Whichever of onServiceConnected and refreshList first
     * has both a playlist and the service consumes it and resets it to -1, even when playback
     * could not start.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService, held between onStart and onStop. Connecting reconciles the two
     * playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // serviceReference.
            Audio306492.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio306492.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled below, and the mode
            // indicators are refreshed at the end.
            Audio306492.this.updatePlaybackUi();
            // A service paused on a matching playlist makes the current time label blink, as a
            // Paused broadcast would.
            if (Audio306492.this.audioService != null && Audio306492.this.isPlayingThisPlaylist() && Audio306492.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio306492.this.startBlinking();
            }
            // Attach rules: if the service already holds a non-empty playlist that matches ours,
            // the activity adopts the service's instance, so the current index and player state
            // come from the service. If the service holds none, or an empty one, it gets ours. If
            // it holds a different non-empty playlist, neither side is changed and that playback
            // goes on.
            if (Audio306492.this.playlist != null && Audio306492.this.audioService != null) {
                Playlist servicePlaylist = Audio306492.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio306492.this.playlist.matches(servicePlaylist)) {
                        Audio306492.this.playlist = servicePlaylist;
                        // Every path in this class that attaches or adopts a playlist also sets
                        // startIndex to 0 and turns auto-play off. Keep the two steps
                        // together when adding another such path.
                        Audio306492.this.audioService.startIndex = 0;
                        Audio306492.this.audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance, so the list shows the
                        // service's current index and state.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio306492.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio306492.this.audioService.setPlaylist(Audio306492.this.playlist);
                    Audio306492.this.audioService.startIndex = 0;
                    Audio306492.this.audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so playback may start only when the service is
                // stopped, or paused on a playlist that does not match ours. Example: a stopped
                // service gives true; a service paused after adopting or receiving our playlist
                // gives false, so a paused session is not restarted; a playing service gives
                // false.
                boolean canStart = Audio306492.this.audioService.isStopped() || Audio306492.this.audioService.isPaused() && !Audio306492.this.playlist.matches(Audio306492.this.audioService.getPlaylist());
                // An explicit track from the launching intent wins over autoPlayPending, which
                // starts at track 0. Both are cleared whether or not canStart allowed playback, so
                // auto-play is tried once.
                if (Audio306492.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        Audio306492.this.playTrack(Audio306492.this.autoPlayTrack);
                    }
                    Audio306492.this.autoPlayTrack = -1;
                    Audio306492.this.autoPlayPending = false;
                } else if (Audio306492.this.autoPlayPending) {
                    if (canStart) {
                        Audio306492.this.playTrack(0);
                    }
                    Audio306492.this.autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons come from the saved preferences, not from the service.
            Audio306492.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its reference, so UI code can still read
            // from it until the next connection.
            Audio306492.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder as for the player. The service is then given
            // audio_cache.dat as its active file and asked to preload this screen's
            // Audio306492_cache.dat.
            Audio306492.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio306492.this.cacheBound = true;
            Audio306492.this.cacheService.setActiveFile("audio_cache.dat");
            Audio306492.this.cacheService.preload("Audio306492_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Disconnecting clears the bound flag and drops pendingPlayback; cacheService keeps
            // its reference.
            Audio306492.this.cacheBound = false;
            Audio306492.this.pendingPlayback = null;
        }
    };
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // Before the time label has been looked up, the tick does nothing.
            if (Audio306492.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // Each tick applies the current blinkVisible and then flips it, so successive
                // ticks alternate: false hides, true shows, false hides again.
                if (Audio306492.this.blinkVisible) {
                    textView = Audio306492.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Audio306492.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Audio306492.this.blinkVisible = !Audio306492.this.blinkVisible;
            }
        }
    });
    // Refreshes the seek bar once a second while the service is playing.
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            // Stops silently when the service or the seek bar is gone, for example after onStop
            // cleared the seek bar.
            if (Audio306492.this.audioService != null && Audio306492.this.seekBar != null) {
                int position = Audio306492.this.audioService.getPosition();
                // -1 from getPosition means no position. The bar then gets -1, which SeekBar
                // clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    Audio306492.this.seekBar.setProgress(position);
                    Audio306492.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio306492.this.seekBar.setProgress(position);
                    Audio306492.this.setCurrentTimeText("0:00");
                }
                // The runnable reschedules itself a second later only while playing, so a pause or
                // stop ends the loop; updatePlaybackUi starts it again.
                if (Audio306492.this.audioService.isPlaying()) {
                    Audio306492.this.seekBar.postDelayed(Audio306492.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with a parenthesised list of the non-empty
     * artist, album and year, then the uri when hasShareableUri is true, all wrapped in the
     * listening_to string. Without a title it uses the uri, and with neither it wraps an empty
     * string. Example: title T, no artist, album L and year Y give T (L, Y); title T with only
     * year Y gives T (Y); title T with nothing else gives T.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, and commas go
                // only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri follows the built title after one space.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a track as a system sound. The request code and track are stored so
     * the asynchronous permission answer can find them. If WRITE_EXTERNAL_STORAGE is already
     * granted (0 is PERMISSION_GRANTED), the sound is set at once; otherwise a rationale dialog or
     * the system request follows, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is a DialogInterface button. -1, the positive button, asks for the
                        // permission with the stored request code; -2, the negative button, falls
                        // through to the reset below, and any other value resets as well.
                        switch (which) {
                            default: {
                                Audio306492.this.pendingRequestCode = -1;
                                Audio306492.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                // Inside this listener, which is the button code. The request
                                // code is read back from the field.
                                ActivityCompat.requestPermissions(Audio306492.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio306492.this.pendingRequestCode);
                                return;
                            }
                            case -2: 
                        }
                        Audio306492.this.pendingRequestCode = -1;
                        Audio306492.this.pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio306492.this.pendingRequestCode = -1;
                        Audio306492.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }
            // No rationale is needed, so the system dialog is shown directly, and the pending
            // fields stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm), matching getSoundTypeName. Other codes do nothing.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.setTrackAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAsSound(trackIndex, 4);
            }
        }
        // The request was handled synchronously, so nothing is left pending.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio306492_playlist.json, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which expands the playlist from
     * resources in the second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.action.LOAD", null, this, Audio306492_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306492_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns a metadata result into the dialog fields. The parsed result is compared by reference
     * with ParsedResult.empty(); any other non-null result supplies a song title and a statistics
     * block, while null or the empty result leave only the item title. Artist, album and year are
     * always set to empty strings, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ParsedResult parsedResult) {
        String shoutcastText;
        if (parsedResult != null && parsedResult != ParsedResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title T and song title S give T, two line separators, then S; an empty
            // song title leaves just T.
            this.trackTitle = parsedResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + parsedResult.getSongTitle() : audioItem.title;
            // Five lines, one per fact: online when status is non-zero and offline when it is 0,
            // then current and unique listeners, peak, maximum, and bitrate, each formatted
            // through its string resource.
            shoutcastText = new StringBuilder()
                    .append(this.getString(parsedResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(parsedResult.currentListeners), Integer.valueOf(parsedResult.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(parsedResult.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(parsedResult.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(parsedResult.bitrate)))
                    .toString();
        } else {
            this.trackTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackShoutcast = shoutcastText;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * Called with the finished metadata. The task and item fields are cleared first, so a save
     * after this point does not restart the fetch, and the dialog swap is posted to the handler
     * rather than done inside the callback.
     */
    private void showTrackInfo(final AudioItem audioItem, final ParsedResult parsedResult) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3 so the next request builds a new
                    // one. showDialog(2) then runs onPrepareDialog, which reads the fields that
                    // fillTrackInfo has just set.
                    Audio306492.this.removeDialog(3);
                    Audio306492.this.fillTrackInfo(audioItem, parsedResult);
                    Audio306492.this.trackInfoScrollY = 0;
                    Audio306492.this.showingTrackInfo = true;
                    Audio306492.this.showDialog(2);
                    Audio306492.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the indicator's drawable and tints it with tintColor; SEQUENTIAL and any other
     * value set the shuffle drawable and tint it with the dimmer secondaryTintColor. Nothing
     * happens if the indicator is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: 
            }
            imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the message when it is non-empty.
     * Passing null or an empty message changes the mode silently, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles immediately; turning it off only changes the mode
                // field here.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder says its order differs
                // from ours, or when the activity has no playlist. When the service holds our own
                // instance, that instance was just shuffled above and is not shuffled a second
                // time.
                boolean needsShuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows the repeat mode. ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain
     * repeat drawable, both tinted with tintColor; OFF and other values use the plain drawable
     * with secondaryTintColor. The last setColorFilter call decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: 
            }
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to the activity playlist as a
     * field, then to the icon and to the REPEAT_MODE preference. The optional message works as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the which
     * argument; back presses and outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise the play button shows. At most one of the two is visible, and a view that cannot
     * be found is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri is never new. Example: with
     * lastBadHtml equal to U, asking for U returns false and any other uri returns true.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not yet change system settings. The request is stored, and OK opens
     * the system write-settings screen for this package with request code 50; onActivityResult
     * then continues with the storage permission step. Cancel or dismissal clears the stored
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio306492.this.pendingRequestCode = -1;
                        Audio306492.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
                        Audio306492.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: 
                }
                Audio306492.this.pendingRequestCode = -1;
                Audio306492.this.pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio306492.this.pendingRequestCode = -1;
                Audio306492.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, onClickListener, onCancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service has no
        // playlist, the new one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds our current instance, only playerState is copied. A
                // different instance must match the new playlist; if it does not, the service
                // keeps its own playlist and the method returns without handing over.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The index is taken from the service playlist when its item there is the
                    // service's current item. Otherwise the current item is searched in the new
                    // playlist, first as an item and then by its uri. Example: a service index of
                    // -1 and a current item with uri U at position 5 of the new playlist give 5;
                    // no current item gives -1, which isValidIndex rejects, so the new playlist
                    // keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Copying the player state lets the list show the track as playing or paused.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 here; auto-play is not changed.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves and applies the control tints. -1 means the primary text color of the theme named
     * by the toolbar_theme attribute; if that attribute resolves to 0, tintColor keeps its
     * previous value. The secondary tint is the theme's inactive variant of tintColor, or
     * tintColor itself without a toolbar theme. Buttons, title and time labels get tintColor; the
     * shuffle and repeat indicators get the secondary tint, which their update methods may later
     * change.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        this.secondaryTintColor = this.tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.tintColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.tintColor);
        }
        TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.tintColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.tintColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones (type 1). Then the item, its folder and the type go to
     * SetRingtoneService. soundType must be 1, 2 or 4, because the error messages call
     * getSoundTypeName.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // mounted is the value of Environment.MEDIA_MOUNTED, so any other storage state ends in
        // the no-external-storage message.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the sound type. Its
                    // RINGTONE_SET and ERROR broadcasts are the actions SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up lazily and skips the text when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts one track through the service. The playlist's current index is set first, but the
     * item check uses the adapter, so nothing is sent while the adapter or the service is missing.
     * The service gets our playlist with startIndex 0 and auto-play off, then a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // If the service is not yet bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls later; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBindingRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event: Audio lowercased, followed by _event.
     */
    private static String getEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        String part = "Audio".toLowerCase();
        stringBuilder = stringBuilder.append(part);
        part = "_event";
        stringBuilder = stringBuilder.append(part);
        return stringBuilder.toString();
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound,
     * where 4 falls through to the code after the switch. Any other value, including request code
     * 3 passed without mapping, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                stringId = R.string.ringtone;
                return this.getString(stringId);
            }
            case 2: {
                stringId = R.string.notification_sound;
                return this.getString(stringId);
            }
            case 4: 
        }
        stringId = R.string.alarm_sound;
        return this.getString(stringId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons with
     * no_track see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild from the resource arrays. A playlist skeleton with the asset path,
     * current modes and class name is built and handed to the manager through the static
     * setLoadedPlaylist. The EXPAND intent is sent only after that, with the four array ids, the
     * file name and a request to save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio306492_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio306492/playlist_788986_688754_306492";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio306492_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306492_track_files);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306492_track_titles);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306492_track_descriptions);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306492_track_types);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306492_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist on
     * later calls, then scrolls to the row stored by saveListState. Without a list view it returns
     * at once.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio306492));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play follows the same rule as onServiceConnected: a requested track or, failing
        // that, a pending start at track 0, allowed only when the service is stopped or paused on
        // a non-matching playlist. The request is consumed either way. Without a service, both
        // stay set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            boolean matchesService;
            if (this.autoPlayTrack >= 0) {
                matchesService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No request is pending, so the method returns before clearing anything.
                if (!this.autoPlayPending) {
                    return;
                }
                matchesService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The preference file name is not tied to this screen, so shuffle and repeat modes are shared
     * by any code that uses the same name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default; valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode name. The fallback to the playlist or the service
     * applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row, with -1 (none)
     * becoming 0. With a playlist it also stores the player state name and the current index.
     * refreshList reads listIndex back, and nothing happens without a layout manager.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = position;
            if (position == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sameness comes from matches, not from reference. The result is false when either the
     * service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the system decides; earlier versions need no separate grant, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Counts as having telephony unless a TelephonyManager exists and reports phone type 0,
     * PHONE_TYPE_NONE. A null manager therefore still returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * If the menu item exists, the spinner layout is set now; otherwise the request is remembered
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Puts the bar and the time label back to zero, looking the bar up again if onStop had cleared
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Removes the spinner and any remembered request for one.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, looking the seek bar up on every call. When
     * the service plays this playlist, the bar is enabled and filled from the service, the seek
     * listener is installed and the buttons are set. Otherwise everything is reset to the no_track
     * state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and seekTo share
                    // the service's position units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so a
                    // title set by a broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    // A value of -1 from getDuration, as from getPosition above, shows as 0:00.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist; the time label
                        // follows the thumb even when no seek is sent.
                        if (fromUser && Audio306492.this.audioService != null) {
                            if (Audio306492.this.isPlayingThisPlaylist()) {
                                Audio306492.this.audioService.seekTo(progress);
                            }
                            Audio306492.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            // The idle state shows no_track and stops any blink.
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setLoadedPlaylist and asks it
     * to save Audio306492_playlist.json; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.action.SAVE", null, this, Audio306492_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306492_playlist.json");
        Audio306492_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Acts only once the time label is known. The label is forced visible, so stopping during the
     * hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * A row tap starts that track. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio306492.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id for the action and its
     * item id for the track position, and onContextItemSelected reads both back: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. Track info needs an item; ringtone
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio306492_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant now exists, the stored
     * request continues to the storage permission step; otherwise it is dropped. The superclass
     * always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands our playlist to the service and starts the current
     * index, or 0 without a playlist, with player type 0. Pause and stop only send intents.
     * Previous and next go through the service when it plays this playlist; otherwise they move
     * only the playlist's own cursor and redraw the list. Play, pause and stop do nothing while
     * audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Unlike playTrack, this path resets startIndex but leaves auto-play as the
                // service has it.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio306492.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else {
            if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a confirming toast.
            if (viewId == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    default: {
                        return;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: 
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Dispatches a context action, using the group id as the action and the item id as the track
     * index. An item id of -1 or an unknown group goes to the superclass. Sound actions need the
     * write-settings grant first and then the storage permission. A recognised group whose
     * conditions fail still breaks out of the switch and returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is remembered and progress dialog 3 is shown; its onPrepareDialog
        // starts the metadata task.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1, 2 and 3 become request codes 1, 2 and 3, which are later mapped to sound types
        // 1, 2 and 4.
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, trackIndex);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, trackIndex);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, trackIndex);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            }
            // Share sends plain text built by getNowPlayingText, with the display-name text when
            // that text is empty. A missing playlist or item shows an error toast instead.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = this.getNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ColorUtils.getDisplayName(this, this.defaultColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download then play, for downloadable items that are not live streams. A play intent
            // for this track is wrapped in a PendingIntent and passed to the cache service's
            // download call, or to a DOWNLOAD intent with AUTOPLAY when the cache service is not
            // bound. The play intent also carries the playlist id, the manager's action prefix,
            // the title when present and a pending load intent for the playlist file.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio306492_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio306492_PlaylistManager.newLoadIntent(this, "Audio306492_playlist.json");
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio306492.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means nothing could be scheduled, and this is
                        // reported as the audio service failing to start.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download only: the uri is queued with the bound cache service, or sent in a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; otherwise the method still
            // returns true.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14: 
            case 15: {
                this.playTrack(trackIndex);
                Audio306492.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only on the current track of a service that plays this playlist,
            // and each resets startIndex and auto-play first.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Resets the saved progress. For the track now playing on this playlist the service
            // also seeks to 0; for other tracks only the cache service's progress is cleared,
            // which needs the cache service. The list is redrawn only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // The cached file is deleted through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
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

    /**
     * Sets up views and state, then obtains the playlist. On recreation the saved dialog, title
     * and refresh state are restored; on first creation the auto-play track is read from the
     * intent. Unless the manager is already loading, expandable playlists are loaded
     * asynchronously and others are built from the resource arrays at once. Finally the volume
     * keys are tied to the music stream, an ad is loaded and the default tints are applied.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio306492_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The control buttons all route to onClick; buttons that cannot be found are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once per instance.
        if (this.defaultColor == -1) {
            this.defaultColor = ColorUtils.getDefaultColor(this);
        }
        boolean trackInfoPending;
        // A restored open dialog or an unfinished metadata fetch marks track info as pending,
        // which later makes loadPlaylist use a maximum age of 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // Read only on first creation, so a recreated activity does not start the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false in onCreate.
        this.autoPlayPending = false;
        // If the manager is not loading, an expandable playlist is requested from it; otherwise a
        // playlist is built directly from the four resource arrays and shown. If it is loading,
        // its coming broadcast supplies the playlist; on first creation the expandable flags are
        // set here, and a running expansion starts the spinner.
        if (!Audio306492_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306492_track_types, R.array.Audio306492_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms, which is 24 hours; recreation with
                // the track-info dialog open or a fetch pending passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio306492/playlist_788986_688754_306492";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio306492_track_files, R.array.Audio306492_track_titles, R.array.Audio306492_track_descriptions, R.array.Audio306492_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                // A resource playlist is ready at once, so refreshList shows it and may perform
                // the auto-play.
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306492_track_types, R.array.Audio306492_track_files);
            }
            if (Audio306492_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 applies the theme default until onToolbarSwatchReady supplies a color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while metadata loads; cancelling it
     * cancels the task and discards the dialog. Dialog 2 is the track-info view with an OK button.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with no task running leaves the dialog in place to be reused.
                        if (Audio306492.this.trackInfoTask != null) {
                            Audio306492.this.trackInfoTask.cancel(true);
                            Audio306492.this.trackInfoTask = null;
                            Audio306492.this.gettingTrackItem = null;
                            Audio306492.this.removeDialog(id);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // A fresh view is inflated for each new dialog 2 and kept in trackInfoView, where
        // onPrepareDialog fills it.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // OK and cancel both mark the dialog closed, so it is not restored after
                // recreation.
                Audio306492.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio306492.this.showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Inflates the options menu. Share is shown as an action with its icon when enabled and
     * removed otherwise. The refresh item is kept only while needRefreshAction is true, and a
     * spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Unhandled ids go to the superclass, and so do the two shuffle
     * items after they have set the mode silently. Repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the list position, then rebuilds the playlist from the resources.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                Audio306492.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text plus the item's web uri.
                // Without a track it comes from the activity's current item. When it is empty,
                // listening_to is filled with the app's display name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to filled with the display name from
                // ColorUtils.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ColorUtils.getDisplayName(this, this.defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list position and play state are stored each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        // configChanging is true only between onRetainCustomNonConfigurationInstance and the next
        // onPause.
        this.configChanging = false;
    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2, each section is shown only when
     * its text is non-empty. For dialog 3, a metadata task suited to the item starts, and when
     * there is no item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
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
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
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
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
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
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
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
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out and the
                            // description has its height.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio306492.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                // Live streams use LiveStreamInfoTask unless the same uri was the last bad-HTML
                // result; in that case an empty result is shown without fetching.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        MetadataTask.MetadataCallback liveCallback = new MetadataTask.MetadataCallback(){

                            @Override
                            public final void metadataTaskResults(MetadataResult metadataResult) {
                                // The bad-HTML value is stored before showTrackInfo runs, so the
                                // next request can skip this uri if it was bad.
                                Audio306492.this.lastBadHtml = metadataResult != null ? metadataResult.getBadHtml() : null;
                                Audio306492.this.showTrackInfo(audioItem, metadataResult != null ? metadataResult.getParsedResult() : null);
                            }
                        };
                        LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(liveCallback);
                        this.trackInfoTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, ParsedResult.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                MetadataTask.MetadataCallback fileCallback = new MetadataTask.MetadataCallback(){

                    @Override
                    public final void metadataTaskResults(MetadataResult metadataResult) {
                        Audio306492.this.showTrackInfo(audioItem, metadataResult != null ? metadataResult.getParsedResult() : null);
                    }
                };
                // Assets are read through an AssetFileDescriptor; all other items go to
                // FileMetadataTask with their uri.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        // Example: folder F and uri a.mp3 give F/a.mp3, and a null or empty folder
                        // uses the uri alone. Without a playlist, the fixed asset path of this
                        // screen is the folder.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio306492/playlist_788986_688754_306492";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio306492.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(fileCallback);
                this.trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is no item to fetch, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio306492.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; repeat shows off
     * for any value other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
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
     * Continues a storage permission request. Codes 1, 2 and 3 set the stored track as sound type
     * 1, 2 or 4 when the first result is 0, PERMISSION_GRANTED. An empty result array, as after an
     * interrupted request, or a denial does nothing. Other codes go to the superclass. The stored
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setTrackAsSound(this.pendingTrackIndex, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setTrackAsSound(this.pendingTrackIndex, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setTrackAsSound(this.pendingTrackIndex, 4);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the background re-checks expandable playlists: an EXPANDED status expands
     * again and a SAVED status reloads with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio306492_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress before the superclass returns its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the title and the refresh flags so that onCreate can restore
     * them. The scroll offset is saved only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service, registers the three receivers, then refreshes the controls. The
     * binding uses the START action with player type 0 and flag 1, Context.BIND_AUTO_CREATE, so
     * the service is created if needed. serviceBindingRequested is set first, so a second onStart
     * before the connection arrives does not bind again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindingRequested) {
            this.serviceBindingRequested = true;
            Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            // Each filter also carries the DEFAULT category.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task and unbinds when a bind was made or requested. It then unregisters the receivers
     * and drops the cached seek bar and title view so that onStart finds them again. The refresh
     * spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio306492_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindingRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindingRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * backgroundColor is the controls background, and -1 leaves it unchanged. foregroundColor goes
     * to applyThemeColors, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it with the service and redraw; LOADED also saves it back and
     * refreshes the controls. NOT_LOADED falls back to expanding from resources. SAVED is ignored,
     * and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or its playlist matches ours.
                boolean attachToService = Audio306492.this.audioService != null && (Audio306492.this.audioService.getPlaylist() == null || Audio306492.this.audioService.getPlaylist().matches(Audio306492.this.playlist));
                Playlist.RepeatMode repeatMode = Audio306492.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio306492.this.getShuffleMode();
                Playlist loadedPlaylist = Audio306492_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio306492.this.playlist = loadedPlaylist;
                    Audio306492.this.playlist.repeatMode = repeatMode;
                    Audio306492.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already have handed the new playlist to the service;
                    // attachToService then makes sure that a service with no playlist or a
                    // matching one receives it.
                    Audio306492.this.syncServicePlaylist(Audio306492.this.playlist);
                    Audio306492.this.refreshList();
                    Audio306492.this.updateModeIndicators();
                    // The loaded playlist is saved back at once through the manager.
                    Audio306492.this.savePlaylist();
                    if (attachToService) {
                        Audio306492.this.audioService.setPlaylist(Audio306492.this.playlist);
                        Audio306492.this.audioService.startIndex = 0;
                    }
                    Audio306492.this.updatePlaybackUi();
                    if (Audio306492.this.audioService != null && Audio306492.this.isPlayingThisPlaylist() && Audio306492.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio306492.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio306492.this.expandPlaylist();
                return;
            }
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = Audio306492.this.audioService != null && (Audio306492.this.audioService.getPlaylist() == null || Audio306492.this.audioService.getPlaylist().matches(Audio306492.this.playlist));
                Playlist.RepeatMode repeatMode = Audio306492.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio306492.this.getShuffleMode();
                Playlist loadedPlaylist = Audio306492_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio306492.this.playlist = loadedPlaylist;
                    Audio306492.this.playlist.repeatMode = repeatMode;
                    Audio306492.this.playlist.shuffleMode = shuffleMode;
                    Audio306492.this.syncServicePlaylist(Audio306492.this.playlist);
                    Audio306492.this.refreshList();
                    Audio306492.this.updateModeIndicators();
                    // As after a load, only startIndex is reset; auto-play is left unchanged.
                    if (attachToService) {
                        Audio306492.this.audioService.setPlaylist(Audio306492.this.playlist);
                        Audio306492.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio306492.this.stopRefreshAnimation();
                return;
            }
            if (!"com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be a PlaylistStatus name, or valueOf throws
                    // IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio306492.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls. Every broadcast is ignored unless the
     * service plays a playlist matching ours.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio306492.this.isPlayingThisPlaylist()) {
                return;
            }
            // STATE must be a PlaybackState name. Preparing shows the new title and the pause
            // button at 0:00. Stopped resets the bar, shows play and blanks any title other than
            // no_track. Playing refreshes all controls, and Paused shows play and starts the
            // blink. The list is redrawn after every state.
            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    case Preparing: {
                        if (Audio306492.this.audioService != null) {
                            Audio306492.this.setTrackTitle(Audio306492.this.audioService.getNowPlayingText());
                        }
                        Audio306492.this.updatePlayPauseButtons(true);
                        Audio306492.this.stopBlinking();
                        if (Audio306492.this.seekBar != null) {
                            Audio306492.this.seekBar.setProgress(0);
                        }
                        Audio306492.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio306492.this.resetSeekBar();
                        Audio306492.this.updatePlayPauseButtons(false);
                        Audio306492.this.stopBlinking();
                        if (Audio306492.this.statusText == null || Audio306492.this.statusText.equals(Audio306492.this.getString(R.string.no_track))) break;
                        Audio306492.this.setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        Audio306492.this.updatePlaybackUi();
                        Audio306492.this.updatePlayPauseButtons(true);
                        Audio306492.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio306492.this.updatePlayPauseButtons(false);
                        Audio306492.this.startBlinking();
                    }
                }
                RecyclerView.Adapter adapter = Audio306492.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio306492.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                    Audio306492.this.seekBar.setProgress(position);
                    Audio306492.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a title other
                // than no_track is shown, a new text blanks the title instead. Example: stopped
                // with title T and new text N gives an empty title, while a playing service gives
                // N.
                if (text != null && text.length() != 0) {
                    if (Audio306492.this.audioService != null && Audio306492.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio306492.this.statusText != null && !Audio306492.this.statusText.equals(Audio306492.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio306492.this.getString(R.string.no_track);
                }
                Audio306492.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is ignored; an ERROR shows its message in the title when one is
            // present.
            if (!"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action) && "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio306492.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the current playback.
    final class CacheUpdateTask
    extends AsyncTask {
        /**
         * Everything is read through this reference, so it must be set before the task executes.
         */
        Audio306492 activity;

        /**
         * Returns whether any cache entry changed. Each playlist item with a cache entry is
         * checked against storage: a cached entry is unflagged when its file is missing or storage
         * is unavailable, and an unflagged DOWNLOADED entry is flagged when its file exists and
         * reset to NONE otherwise. With a service, queued downloads are resent when auto-download
         * is on, stale PLAYING or STREAMING entries become STOPPED, and the current item gets its
         * state from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no item here counts as current.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Example: a cached entry is unflagged when storage is
                                // unavailable, or when storage is available but the file is
                                // missing; only both being true keeps the flag.
                                if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                    this.activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                // Only PLAYING and STREAMING entries that are not the current
                                // track of this playlist are moved to STOPPED here.
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other service state leaves the entry
                        // untouched and skips to the next item.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled with storage.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.cacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) continue;
                            this.activity.cacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                this.activity.cacheService.setItemFlag(uri, true);
                            } else {
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without being cancelled, something changed
         * and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
