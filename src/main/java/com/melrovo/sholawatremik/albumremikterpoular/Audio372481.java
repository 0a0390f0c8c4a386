/*
 * Shows a playlist of audio tracks and drives a bound playback service through intents. The seek
 * bar, time labels, title and play/pause buttons mirror the service's state. The playlist comes
 * from one of two sources: it is built at once from resource arrays, or, when expandable, it comes
 * from a playlist manager service that loads, expands and saves a stored file and reports back
 * through local broadcasts. onStart binds the service and registers three local receivers, and
 * onStop saves, unbinds and unregisters them. Once connected, playbackConnection reconciles the
 * activity's playlist with the service's and runs any pending auto-play. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both playlists. Per-row context actions set sounds
 * after permission checks, share, look up track info behind managed dialogs, and manage cached
 * downloads.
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

public class Audio372481 extends AndromoActivity implements
View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /**
     * Every playlist-manager request built here carries this name in its filename extra: LOAD,
     * EXPAND, SAVE, and the reload intent attached to download-and-play. Loading, expanding and
     * saving therefore all address the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio372481_playlist.json";
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * 0xFFFFFFFF is -1 as an int and serves as the not-yet-chosen value. onCreate swaps it for
     * ColorUtils.getDefaultColor. Its display name is the last-resort share text when nothing else
     * could be formatted.
     */
    int accentColor = 0xFFFFFFFF;
    /**
     * Together with pendingPermissionType this remembers one set-as-sound request while the
     * settings screen or a permission dialog is open; -1 in both means nothing is pending. As
     * handlePermissionRequest assigns them, this field holds the request type (1 ringtone, 2
     * notification, 3 alarm), which also serves as the permission request code.
     * pendingPermissionType holds the playlist row.
     */
    private int pendingPermissionIndex = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setToast and then reused, so successive messages go through one Toast
     * instance instead of a new one each time.
     */
    private Toast toast = null;
    /**
     * activeColor tints the controls and any indicator whose mode is on; inactiveColor tints
     * indicators whose mode is off. applyThemeColors recomputes both from the toolbar theme or the
     * swatch, and updateShuffleIcon and updateRepeatIcon pick between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true only when playbackConnection reports the connection, while
     * bindRequested turns true as soon as bindService is called. onStart binds only when both are
     * false, so a bind still in flight is not repeated. onStop unbinds when either is true, so a
     * pending bind is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick that finds
     * the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Metadata-task callbacks post work to it
     * (closing the progress dialog, opening the info dialog, showing toasts), so that work runs on
     * this thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Playlist row to start once both a playlist and the service are available, or -1 for none. It
     * is read from the "AutoPlayTrack" intent extra only on a fresh creation, never from saved
     * state, so recreating the activity after a rotation does not start it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it stores the service, refreshes the
     * controls, then reconciles the two playlists before running any auto-play request. The
     * shuffle and repeat icons are redrawn last from the stored preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference. If that reference yields
            // nothing, audioService stays null, and every later step here guards against that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled. While the service's
            // playlist does not yet match this one, refreshPlaybackUi shows the disabled no-track
            // state.
            refreshPlaybackUi();
            // A service paused on this playlist gets the blinking time label, the same cue
            // AudioServiceReceiver gives on a Paused broadcast. The receivers are unregistered
            // while the activity is stopped, so that broadcast may never have arrived.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlink();
            }
            if (playlist != null && audioService != null)
            {
                // There are three outcomes here. A non-empty service playlist that matches this
                // one replaces the local object, so both sides share one instance and the adapter
                // is pointed at it. A non-empty one that does not match is left playing untouched.
                // A missing or empty one is replaced by the local playlist.
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0)
                {
                    // Adopting the service's copy keeps the current row and order the service
                    // already has, instead of the ones built locally.
                    if (playlist.matches(playlistFromService))
                    {
                        playlist = playlistFromService;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistFromService);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play only runs here or in refreshAdapter, and both require a loaded
                // playlist. A request that arrives before the playlist waits for one of them.
                // autoPlayTrack wins over autoPlayPending, and both are cleared once used. As in
                // refreshAdapter, the track starts only while the service is stopped or paused on
                // another playlist.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // Worked case: the activity was started with AutoPlayTrack 3 and the service is
                // stopped, so playTrack(3) runs. If the service were instead playing this same
                // playlist, canStart is false, nothing starts, and the request is simply dropped.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both icons follow the values stored in preferences, not the service's. They show the
            // user's last choice even when the service was bound while playing another playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is reset here. audioService keeps its last reference, and
            // bindRequested stays true until onStop clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preload("Audio372481_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoDialog = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. stopBlink forces it
     * back to VISIBLE afterwards, so stopping mid-blink never leaves the label hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label once. It then re-posts itself
     * after 1000 ms only while the service reports playing, so the ticking ends by itself after a
     * pause or stop. refreshPlaybackUi starts the chain whenever it finds the service playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 is the service's no-position value. The label then shows 0:00 while the bar
                // receives the raw value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String currentTimeText = TimeFormatter.format(position);
                    Audio372481.this.setCurrentTime(currentTimeText);
                }
                else
                {
                    seekBar.setProgress(position);
                    Audio372481.this.setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio372481.this.progressUpdater, 1000);
            }
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio372481.CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2) and kept, so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored by onCreate, applied in onPrepareDialog, and reset to 0 whenever showTrackInfo
     * fills new content.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. showTrackInfo fills them, and onPrepareDialog shows each
     * non-empty one with its heading and divider and hides the empty ones. They round-trip through
     * the saved instance state, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. onPrepareDialog reads it to pick
     * and start a task, and success, failure, cancel and onDestroy clear it. It is saved as
     * "GettingTrackInfo"; finding it on restore makes onCreate treat the info dialog as involved
     * and request a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption allowed, and the result callbacks set it back to null.
     */
    MetadataTask currentTask;
    /**
     * Stream uri that isNewBadHtml compares against, restored from the "LastBad7Html" key. A live
     * stream whose uri equals it gets empty stats at once instead of a network lookup.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Whether the track list comes from the playlist manager rather than straight from the
     * resource arrays. It gates the save in onStop and the reload in onRestart, and survives
     * recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Request to start row 0 once the playlist and service are both present. onCreate sets it
     * false, and both onServiceConnected and refreshAdapter give autoPlayTrack precedence over it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refresh item of the options menu, or null when the menu has none. startRefreshAnimation and
     * stopRefreshAnimation swap its action view to show or hide the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved under "StartProgressWhenActionReady" so the request survives
     * recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, where a
     * manual rebuild makes sense.
     */
    private boolean refreshNeeded;
    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a new title may replace it, and it is saved so the title survives recreation.
     */
    private String statusText;
    private AudioCacheController trackInfoDialog;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached view lookups. onStop drops trackTitleView and seekBar. playTrack drops trackTitleView
     * so that the next refreshPlaybackUi re-reads the now-playing text from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True while the track info dialog is meant to be up. Its OK and cancel handlers clear it.
     * When it was saved as true, onCreate asks for the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After onServiceConnected adopts the service's copy, it is the
     * same object the service plays, so the current row and order are shared between the two.
     */
    private Playlist playlist;

    /**
     * Builds the text for sharing one row. A titled item gives its title, then the non-empty
     * artist, album and year in that order inside parentheses, joined by ", ", then a space and
     * the uri when hasShareableUri holds. Example: title "Song", artist "A", album "B" and no year
     * give "Song (A, B)". An untitled item gives its bare uri, and a null item an empty string.
     * The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                        title = title + year;
                    title = title + ")";
                }
                if (audioItem.hasShareableUri())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound, reached once system
     * settings may be written. It records the request, then checks the storage permission. When
     * granted, it calls setAsSound straight away and clears the record. Otherwise it shows a
     * rationale dialog or asks the system directly, passing the request type as request code so
     * onRequestPermissionsResult can resume. Types map 1 to 1, 2 to 2 and 3 to 4, the codes
     * getSoundTypeName accepts.
     */
    private void handlePermissionRequest(int permissionType, int index)
    {
        pendingPermissionIndex = permissionType;
        pendingPermissionType = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the storage permission
        // is still missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio372481.this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio372481.this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(Audio372481.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // -1 and -2 are DialogInterface's positive and negative button ids. Only
                        // OK goes on to the system request, reusing the stored type as the request
                        // code; Cancel and any other id drop the pending request.
                        switch (which)
                        {
                            case -2:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio372481.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionIndex);
                                break;
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing with back or a touch outside also drops the pending request, so a
                    // stale row is not applied by a later permission result.
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(Audio372481.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
        }
        else
        {
            // Storage is already granted, so the sound is set at once. A type outside 1 to 3 sets
            // nothing, but the record is still cleared below.
            switch (permissionType)
            {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
            }
            pendingPermissionIndex = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing maxAge in
     * milliseconds. PlaylistManagerReceiver installs the playlist on PLAYLIST_LOADED and answers
     * PLAYLIST_NOT_LOADED by running expandPlaylist. Callers pass 86400000, which is 24 hours, or
     * 0 when the track info dialog was involved.
     */
    private void refreshPlaylist(long maxAge)
    {
        Intent actionIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.action.LOAD", null, this, Audio372481_PlaylistManager.class);
        actionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        actionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(actionIntent);
    }

    /**
     * Final step of a track info lookup, called from the metadata callbacks. It clears the task
     * and pending item at once. Then, on the handler's thread, it closes progress dialog 3, fills
     * the dialog texts and opens dialog 2, whose onPrepareDialog displays them. Artist, album and
     * year are always set empty here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final ParsedResult stats)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio372481.this.removeDialog(3);
                    String shoutcastText = "";
                    // ParsedResult.empty() is compared by identity, and only a real result fills
                    // the stream section. That section holds the status, listeners, peak, max and
                    // bitrate lines, with no separator after the last one.
                    if (stats != null && stats != ParsedResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title in the stats, the heading is the item title, two line
                        // separators, then that song title; otherwise it is just the item title.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
                        String statusLabel = Audio372481.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + statusLabel + lineSeparator;
                        statusLabel = Audio372481.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcastText = shoutcastText + statusLabel + lineSeparator;
                        statusLabel = Audio372481.this.getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcastText = shoutcastText + statusLabel + lineSeparator;
                        statusLabel = Audio372481.this.getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcastText = shoutcastText + statusLabel + lineSeparator;
                        statusLabel = Audio372481.this.getString(R.string.metadata_bitrate, stats.bitrate);
                        shoutcastText = shoutcastText + statusLabel;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup always opens scrolled to the top. Only the offset captured in
                    // onSaveInstanceState ever restores a scrolled position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio372481.this.isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Only SHUFFLE gets the active tint, and it keeps whatever drawable is already set. SEQUENTIAL
     * and any other value reset the shuffle drawable and use the inactive tint. Nothing happens
     * when the indicator is not in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, refreshes the
     * icon, and stores the mode under PLAYLIST_MODE in the shared preference file. It shows the
     * toast only when text is given. Switching to SEQUENTIAL changes only the mode field; no
     * earlier order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist playlistFromService = null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            playlistFromService = audioService.getPlaylist();
        if (playlistFromService != null)
        {
            playlistFromService.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when hasSameOrder reports that its order
            // differs from the local one, or when there is no local playlist to compare with.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle;
                if (playlist != null)
                    needsShuffle = !playlistFromService.hasSameOrder(playlist);
                else
                    needsShuffle = true;
                if (needsShuffle)
                    playlistFromService.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after already reads
                // the new mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            setToast(toastText);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, while OFF and ALL_TRACKS show the plain repeat
     * drawable. OFF and unknown values get the inactive tint, and the two repeating modes the
     * active one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, the icon and the REPEAT_MODE
     * preference, and shows the toast only when text is given. Unlike shuffle, the service
     * receives the mode through its own setter rather than through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            setToast(toastText);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument (-1 OK, -2
     * Cancel). The cancel listener covers dismissal without any button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so playback of some other playlist still leaves the play button
     * showing. Both buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when three things hold: the cache service is bound, the name is non-empty, and a
     * file exists at the path the service gives for it. CacheSyncTask uses it to check that cached
     * records still have their files.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null gives false, and so does a uri equal to lastBadHtml; any other string gives true, which
     * in onPrepareDialog means a live lookup is started.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when this app may not yet write system settings. It
     * records the request and asks for confirmation. OK opens the system screen for this package
     * with request code 50, and onActivityResult resumes with handlePermissionRequest once the
     * right was granted. Cancel or dismissal clears the record.
     */
    private void requestSettingsPermission(int permissionType, int index)
    {
        pendingPermissionIndex = permissionType;
        pendingPermissionType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case -2:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored; otherwise the single shared toast takes the new text and is
     * shown.
     */
    private void setToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. An argument of -1 asks for the toolbar theme's primary text
     * color; without a toolbar theme, activeColor keeps its previous value. inactiveColor starts
     * equal to activeColor and is dimmed through getInactiveColor when a toolbar theme exists.
     * Play, pause, previous, next, the title and both time labels get the active color. The two
     * mode indicators get the inactive one until updateShuffleIcon or updateRepeatIcon recolors
     * them.
     */
    private void applyThemeColors(int headerFooterColor)
    {
        if (headerFooterColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                headerFooterColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                activeColor = headerFooterColor;
            }
        }
        else
            activeColor = headerFooterColor;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null)
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null)
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(activeColor);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(activeColor);
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null)
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null)
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(activeColor);
    }

    /**
     * Checks each precondition in turn and reports the first failure with a long toast. Storage
     * must be mounted, a playlist loaded and the row valid; live streams are refused, and a
     * ringtone (type 1) needs a device with telephony. Otherwise SetRingtoneService is started
     * with the item, the playlist folder and the type. soundType must be 1, 2 or 4 wherever an
     * error path calls getSoundTypeName.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends in the
        // no-storage toast.
        if ("mounted".equals(state))
        {
            if (playlist != null)
            {
                AudioItem finalItem = null;
                if (playlist.isValidIndex(trackIndex))
                    finalItem = playlist.getItem(trackIndex);
                if (finalItem != null)
                {
                    if (finalItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", finalItem);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Marks the row as current in the local playlist. If the adapter has an item at that row and
     * the service is known, it hands the playlist to the service and sends the play action with
     * the row. When not bound, it also binds with that same intent so playbackConnection refreshes
     * the controls; when bound, it refreshes them itself. Without an item or a service, only the
     * local index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter playlistCommLink = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistCommLink != null)
            audioItem = (AudioItem) playlistCommLink.getItem(trackIndex);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi's title check pass, so the
            // new track's now-playing text is fetched from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looked up on first use and then cached; when the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type codes to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch (soundType)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * statusText is recorded even when the title view is absent, so later comparisons with
     * no_track and the saved instance state see the latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterward. The starting playlist carries the path, automatic origin, the current shuffle and
     * repeat modes and this class name. It is placed in the manager's static slot through
     * setLoadedPlaylist before the EXPAND intent is sent. The refresh spinner starts here, and a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372481_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio372481/playlist_788986_688754_372481";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio372481_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372481_track_files);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372481_track_titles);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372481_track_descriptions);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372481_track_types);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list: it creates the adapter on first use and otherwise swaps its
     * playlist. It then scrolls to the row savePlaylistState stored under listIndex (0 if none)
     * and runs any pending auto-play. It does nothing before onCreate has found the RecyclerView.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372481));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own file, unlike getPreferences2, so the saved scroll
        // row stays private to this activity.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.matches(servicePlaylist);
                boolean serviceStopped = audioService.isStopped();
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, and the requested
                // row is dropped without playing.
                if (serviceStopped || audioService.isPaused() && !playingThis)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.matches(servicePlaylist);
                boolean serviceStopped = audioService.isStopped();
                if (serviceStopped || audioService.isPaused() && !playingThis)
                    playTrack(0);
            }
            // Cleared on every pass that has both a playlist and a service, including one that
            // served an autoPlayTrack request.
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a file named after AudioActivity rather than in
     * getPreferences, so any activity opening the same file shares them.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when the key is absent. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist, service
     * and OFF fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPreferences2();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws for an unknown
     * stored name, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex; -1, meaning no row is fully visible,
     * becomes 0. When a playlist is loaded, it also stores its player state name and current
     * index. Called from onPause and before a manual refresh; without the layout manager nothing
     * is saved.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstDisplayedRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstDisplayedRow == -1)
                firstDisplayedRow = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstDisplayedRow);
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
     * True only when the service's playlist is this one according to matches. Most controls
     * and every service broadcast depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The runtime write-settings permission exists only from API 23, so earlier versions always
     * pass.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as a phone. Otherwise a phone
     * type of PHONE_TYPE_NONE, a device without a cellular radio, makes this false and hides the
     * ringtone option.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, the spinner is shown at once and the pending flag cleared.
     * Otherwise progressStarted is set, so onCreateOptionsMenu shows the spinner once the item
     * exists.
     */
    private void startRefreshAnimation()
    {
        boolean needStart = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            needStart = false;
        }
        progressStarted = needStart;
    }

    /**
     * Puts the seek bar and the current-time label back to zero; used when a Stopped state
     * arrives.
     */
    private void resetProgressUi()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Removes the spinner and clears the pending flag, so a later menu build does not start it
     * again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressStarted = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service is on this playlist, the
     * seek bar is enabled. If a track is loaded, the bar gets the duration as maximum and the
     * current position, the labels and title are filled, and progress ticking starts if playing.
     * Otherwise everything goes back to the disabled no-track state, blinking stops and the list
     * is redrawn. The seek bar is always looked up anew because onStop drops it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    // Max and progress share the units of getPosition and getDuration, and
                    // TimeFormatter.format turns them into labels.
                    seekBar.setMax(duration);
                    // The title is taken from the service only when there is no cached title view,
                    // no recorded title, or the recorded one is the no_track text. A title already
                    // set by a broadcast or error message is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    String totalTimeText;
                    // Duration is read again for the label; -1 from the service shows as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1)
                        totalTimeText = TimeFormatter.format(duration);
                    else
                        totalTimeText = "0:00";
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags are acted on: the service
                // seeks only if it is still on this playlist when the drag happens, while the
                // label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            String currentPositionText = TimeFormatter.format(progress);
                            Audio372481.this.setCurrentTime(currentPositionText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Reached both when no service is known and when the service plays another
                // playlist; the list redraw lets rows drop their playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then sends SAVE for the
     * same file name used by load and expand.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.action.SAVE", null, this, Audio372481_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio372481_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stopping needs the time label, which is then made visible; before the label has been looked
     * up this does nothing.
     */
    private void stopBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps play that row. Negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        Audio372481.this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row, which
     * onContextItemSelected reads back. The header is the item's title, or a generic title when
     * the row has no item. Track info is offered only for a real item, the ringtone entry only on
     * devices with telephony, and the remaining entries according to their allow flags. Invalid
     * rows get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio372481_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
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
     * Request code 50 is the system write-settings screen opened by requestSettingsPermission. If
     * the right is now granted and a request is still recorded, the flow resumes at the storage
     * check; if not, the record is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
                if (pendingPermissionIndex != -1 && pendingPermissionType != -1)
                    handlePermissionRequest(pendingPermissionIndex, pendingPermissionType);
            }
            else
            {
                pendingPermissionIndex = -1;
                pendingPermissionType = -1;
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
     * Player buttons. Pause and stop just send the service action. Previous and next drive the
     * service only when it plays this playlist; otherwise they move the local current row and
     * redraw the list without starting playback. The shuffle indicator toggles between SEQUENTIAL
     * and SHUFFLE. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * step with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
            switch (view.getId())
            {
                // Play relies on the audioService reference set by playbackConnection and does
                // nothing before the first connection. It hands over the playlist and starts its
                // current row, or row 0 without a playlist, and unlike playTrack it never binds.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        if (playlist != null)
                            startIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", playlist.getCurrentIndex());
                        else
                            startIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", 0);
                        startIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent changeTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(changeTrackIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent changeTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(changeTrackIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Example: a stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                    // toast, and the next tap turns repeat off.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
    }

    /**
     * Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play,
     * 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 back to start, 19
     * delete cached file. The item id is the playlist row, as set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row, so -1 means no row and the base class handles the item.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            // Sound entries pass up to two permission steps: write-settings first through
            // requestSettingsPermission, then storage through handlePermissionRequest, which also
            // sets the sound once both are granted. A disallowed type is still reported as
            // handled.
            case 1:
                if (ringtoneAllowed)
                    if (canWriteSettings())
                        handlePermissionRequest(1, index);
                    else
                        requestSettingsPermission(1, index);
                return true;
            case 2:
                if (notificationAllowed)
                    if (canWriteSettings())
                        handlePermissionRequest(2, index);
                    else
                        requestSettingsPermission(2, index);
                return true;
            case 3:
                if (alarmAllowed)
                    if (canWriteSettings())
                        handlePermissionRequest(3, index);
                    else
                        requestSettingsPermission(3, index);
                return true;
            // The share text comes from formatNowPlaying and is sent as plain text with
            // ACTION_SEND. With no playlist, or no item at the row, a toast appears instead and
            // nothing is sent.
            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = formatNowPlaying(audioItem);
                            // The accent color's display name is the fallback, used only when the
                            // formatted text comes out empty.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    }
                }
                return true;
            // The lookup itself starts in onPrepareDialog(3), which reads pendingItem;
            // showDialog(3) first puts up the progress dialog.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play. The service is told through an autoplay PendingIntent carrying
            // the row, playlist id, manager prefix and a second PendingIntent that reloads the
            // playlist file. Each PendingIntent gets a fresh request code from RequestCodes so an
            // earlier one with the same intent is not matched.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItemToCache = playlist.getItem(index);
                    if (audioItemToCache != null && audioItemToCache.isDownloadable() && !audioItemToCache.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        String trackTitle = audioItemToCache.title;
                        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", index);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio372481_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio372481_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service gets the call directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay on, and
                            // startService creates the cache service if needed.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItemToCache.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadAndPlayIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItemToCache.uri);
                                downloadAndPlayIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadAndPlayIntent);
                            }
                            // The break leads past the switch to the final return true. A null
                            // PendingIntent skips this block and reaches the error toast below
                            // instead.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a plain download without autoplay, directly when the cache service is bound
            // or through a DOWNLOAD intent otherwise. Live streams and rows that are not
            // downloadable are ignored.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItemToCache = playlist.getItem(index);
                    if (audioItemToCache != null && audioItemToCache.isDownloadable() && !audioItemToCache.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItemToCache.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItemToCache.uri);
                            downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the entry is consumed without
            // effect.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; otherwise the entry is consumed without effect.
            case 16:
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThis = playlist.matches(servicePlaylist);
                    boolean isPlaying = playingThis && playlist.isCurrentIndex(index);
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThis = playlist.matches(servicePlaylist);
                    boolean isPlaying = playingThis && playlist.isCurrentIndex(index);
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Back to start. For the service's current track it seeks to 0 and, if the cache
            // service is bound, resets that row's stored progress. For any other row it only
            // resets the stored progress, which needs the cache service. The list is redrawn only
            // when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThis = playlist.matches(servicePlaylist);
                    boolean isPlaying = playingThis && playlist.isCurrentIndex(index);
                    boolean handled = false;

                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the row's cached file, directly through the bound cache service or with a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItemToDelete = playlist.getItem(index);
                    if (audioItemToDelete != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItemToDelete.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItemToDelete.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the player controls and the list, restores dialog and title state, and obtains the
     * playlist. An expandable playlist is requested from the manager; a fixed one is built at once
     * from the resource arrays. Binding the service and registering the receivers happen later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean hadTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio372481_activity_title);
        // The controls come from a ViewStub. NO_ID as the inflated id lets the inflated layout
        // keep its own ids, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The layout must provide the recycler, which is used here without a null check. A fixed
        // size lets RecyclerView skip relayout of itself when its items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == 0xFFFFFFFF)
            accentColor = ColorUtils.getDefaultColor(this);
        // hadTrackInfo becomes true when the info dialog was showing or a lookup was pending, and
        // it later forces a fresh load of the playlist.
        if (savedInstanceState != null)
        {
            boolean retrievedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retrievedTrackInfo;
            hadTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hadTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once; since it is not no_track and the view is now
            // cached, refreshPlaybackUi keeps it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play row; a recreated activity keeps autoPlayTrack at
        // -1.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the playlist manager is loading already: An expandable playlist loads asynchronously and
        // arrives through PLAYLIST_LOADED; any other playlist is built from the resource arrays
        // here and shown at once.
        if (!Audio372481_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(Audio372481.this, R.array.Audio372481_track_types, R.array.Audio372481_track_files);
            if (playlistExpandable)
            {
                long maxAge;
                refreshNeeded = true;
                // 86400000 ms is 24 hours; with the info dialog involved the age is 0.
                if (!showingTrackInfo && !hadTrackInfo)
                    maxAge = 86400000;
                else
                    maxAge = 0;
                refreshPlaylist(maxAge);
            }
            else
            {
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Audio372481.this);
                playlistBuilder.path = "Audio372481/playlist_788986_688754_372481";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(Audio372481.this, R.array.Audio372481_track_files, R.array.Audio372481_track_titles, R.array.Audio372481_track_descriptions, R.array.Audio372481_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // The fixed playlist is bound right away. If the service has not connected yet,
                // refreshAdapter skips auto-play and onServiceConnected runs it later.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, its broadcast will bring the playlist. On a fresh start
            // the expandable flag is computed here; after recreation the saved flags are kept. A
            // running expansion restarts the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio372481_track_types, R.array.Audio372481_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio372481_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // 0xFFFFFFFF is -1 as an int, so colors start from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog shown
     * during a lookup. Both are only built here; onPrepareDialog fills 2 and starts the lookup for
     * 3.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes dialog 3, which discards the
                // managed instance, so the next showDialog(3) builds a new one. With no task
                // running, the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar with its icon when shareMenuShown is set, and
     * removed otherwise. The refresh item is kept only when refreshNeeded. Keeping it stores
     * refreshItem and replays a spinner requested before the menu existed. Removing it clears
     * refreshItem, so later spinner requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown)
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
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                Audio372481.this.startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout when the base activity signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Cancels any metadata lookup and drops the pending item and service references before the
     * base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for every item handled here; everything else goes to the base class, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row and player state are saved before the playlist is rebuilt from
            // resources.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The three repeat items need a loaded playlist; without one they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text is built in three tiers. When the service has a track, it is
            // listening_to with the now-playing text, skipped when that text is empty or no_track,
            // followed by the current item's uri if shareable. Otherwise it is the local current
            // item through formatNowPlaying. When all of that is empty, it is the accent color's
            // display name.
            case R.id.share:
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = formatNowPlaying(audioItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
            if (handled)
                return true;
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Each pause saves the scroll row and player state, so refreshAdapter can scroll back to the
     * same place later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills or starts the two managed dialogs each time they are shown. For 2, the stored texts go
     * into the view, with the title falling back to track_has_no_title. For 3, a lookup starts for
     * pendingItem. Live streams use LiveStreamInfoTask unless their uri equals lastBadHtml.
     * Bundled assets use AssetMetadataTask on an opened file descriptor, and other items
     * FileMetadataTask. A missing item closes the dialog with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Skipped when the dialog is not meant to be up or its view was never inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream and description each show their heading, divider
                    // and text only when non-empty; an empty one hides all three views.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
            {
                // Local copy, so the callbacks keep the item even after pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null)
                    if (item.type.isLiveStream())
                    {
                        // A uri equal to lastBadHtml skips the lookup and shows the dialog with
                        // empty stats at once.
                        if (isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask.MetadataCallback listener = new Audio372481RemoteInfoCallback(this, item);
                            LiveStreamInfoTask remoteTask = new LiveStreamInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ParsedResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // Local lookups report through this listener. Success shows the dialog
                        // with the item's own title and description and no stream section. Failure
                        // clears the lookup and, on the handler's thread, closes the progress
                        // dialog and shows a toast.
                        MetadataTask.MetadataCallback listener = new MetadataTask.MetadataCallback()
                        {
                            @Override
                            public final void metadataTaskResults(MetadataResult result)
                            {
                                showTrackInfo(item, ParsedResult.empty());
                            }

                            public final void onMetadataTaskFailed(Exception e)
                            {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Audio372481.this.setToast(getString(R.string.error_no_track_info_and_bitrate_unknown));
                                        }
                                    });
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            currentTask = assetTask;
                            try
                            {
                                String fileName = item.uri;
                                // Without a playlist, the fixed asset folder of this screen is
                                // used.
                                String folder = playlist != null ? playlist.folder : "Audio372481/playlist_788986_688754_372481";
                                // With folder "a" and uri "b.mp3" the asset path is
                                // "a/b.mp3"; with no folder it is the bare uri.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                // openFd throws IOException when the asset cannot be opened. The
                                // lookup is abandoned, and the progress dialog is closed with a
                                // toast.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Audio372481.this.setToast(getString(R.string.error_could_not_download_radio_stream_info));
                                        }
                                    });
                            }
                        }
                        else
                        {
                            FileMetadataTask localTask = new FileMetadataTask(listener);
                            currentTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                else if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Audio372481.this.setToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                break;
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes, so the menu also
     * reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffMode = getShuffleMode();
                int menuId;
                if (shuffMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuId = R.id.shuffle_mode_off;
                else
                    menuId = R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(menuId);
                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(menuId);
                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by handlePermissionRequest. A grant sets the
     * sound for the stored row, with types mapped to 1, 2 and 4; a denial sets nothing. The record
     * is cleared in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionIndex = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status rebuilds from resources, and a
     * SAVED status reloads the file with a 24-hour age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio372481_PlaylistManager.readStatus(Audio372481.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is read from the live dialog only
     * while it shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Taken from the live view, so the rebuilt dialog can scroll back to the same
                // place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent, creating it when needed. Registers local
     * receivers for service state, ringtone results and playlist manager results. Each receiver is
     * registered only when not already held, and onStop releases all of them. The controls are
     * refreshed at once from whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before binding, so onStop also unbinds a connection that never
            // arrived.
            bindRequested = true;
            Intent creationIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
            creationIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            bindService(creationIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // audioService may still be null here; the controls then show the no-track state until
        // playbackConnection refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, releases the binding and all three receivers, drops the cached
     * title and seek bar views and stops the spinner; onStart sets everything up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is saving it already.
        if (playlistExpandable && !Audio372481_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected, and both flags
        // are reset so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * vibrant -1 (0xFFFFFFFF) means no swatch color and leaves the control background as is. The
     * foreground color recolors the controls, and -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int foreground2)
    {
        if (vibrant != 0xFFFFFFFF)
        {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foreground2);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED install the manager's playlist
     * with the stored modes, reconcile it with the service and refresh the list. NOT_LOADED falls
     * back to expanding, and an ERROR carrying ERROR_EXPANDING stops the spinner. SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or its playlist matched the previous local one, and then the new
                // playlist is handed to the service once more after saving.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist comes from the manager's static slot, the same one expandPlaylist
                // and savePlaylist fill.
                Playlist newPlaylist = Audio372481_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.prepare();
                            if (!servicePlaylist.isSameObject(playlist))
                            {
                                // Same reconciliation steps as syncServicePlaylist, with the early
                                // return below in place of a silent skip.
                                if (servicePlaylist.matches(newPlaylist))
                                {
                                    // The service's current row is kept when it still points at
                                    // the service's current item. Otherwise the new list is
                                    // searched, first for the item and then for its uri. Example:
                                    // the service's row 4 holds a different item from the one
                                    // playing, and that item sits at row 6 of the new list, so row
                                    // 6 becomes current. A result of -1 or out of range leaves the
                                    // new list's index unchanged.
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null)
                                        {
                                            trackIndex = newPlaylist.indexOf(currentTrack);
                                            if (trackIndex == -1)
                                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                                        }
                                        else
                                        {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackIndex))
                                        newPlaylist.setCurrentIndex(trackIndex);
                                }
                                else
                                {
                                    // The service is playing a different playlist. It is left
                                    // alone; the list, icons, saved file and controls are still
                                    // refreshed.
                                    refreshAdapter();
                                    updateShuffleIcon(getShuffleMode());
                                    updateRepeatIcon(getRepeatMode());
                                    Audio372481.this.savePlaylist();
                                    refreshPlaybackUi();
                                    return;
                                }
                            }
                            // The new playlist takes over the service's playback state before
                            // being handed to the service.
                            newPlaylist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    Audio372481.this.savePlaylist();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a paused service on this playlist restarts the
                    // blink, which refreshPlaybackUi does not do.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio372481_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // As in the LOADED branch, a service playing another playlist only skips the
                    // hand-over here. The list and icons still refresh.
                    syncServicePlaylist(newPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshAnimation();
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio372481.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must hold a PlaylistStatus name, since valueOf throws for any other
                // value; a missing extra is skipped.
                String expandStatus = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (expandStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(expandStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service was already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // isSameObject is checked against the field, which callers have already set to
                // newPlaylist. When the service holds that very object, only the state copy and
                // the hand-over below run.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // A service on a different playlist is left alone and keeps playing it.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors playback-service broadcasts in the controls, but only while the service's playlist
     * is this one; any other broadcast is ignored. STATE_CHANGED updates buttons, blink and
     * progress per state and redraws the list. POSITION_CHANGED moves the bar and the label, and
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
                if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action))
                {
                    // STATE must hold a PlaybackState name; valueOf throws for anything else,
                    // including a missing extra.
                    String state = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                    intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Stopped puts the progress back to zero, shows the play button and stops
                        // blinking. It blanks the title unless it already reads no_track.
                        case Stopped:
                            resetProgressUi();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Preparing shows the pause button before playback has begun and takes the
                        // title from the service.
                        case Preparing:
                            if (audioService != null)
                            {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing does a full refresh, which also restarts the once-a-second
                        // progress ticks.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so each row's play state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The seek position defaults to 0 when the extra is absent.
                        int seekPosition = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title does not read no_track, matching the blank title the
                    // Stopped branch sets.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with playback.
     * It reads everything through activity, which must be set before execute, and returns whether
     * any record changed. onPostExecute then redraws the list unless the task was cancelled. Both
     * loops check isCancelled before each row.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio372481 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist activePlaylist = activity.playlist;
            boolean dirtyCache = false;
            if (activePlaylist != null && activity.audioCacheService != null)
            {
                // A record marked cached loses the flag when its file is gone or caching is not
                // allowed. A DOWNLOADED record without the flag gets it when the file exists, and
                // drops to NONE otherwise.
                boolean allowCaching = CacheSettings.isStorageAvailable();
                boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the active playlist, an empty placeholder item stands in for the
                    // current one.
                    AudioItem currentAudio = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            boolean isCurrentAudio = item.isSameAs(currentAudio);
                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached)
                                {
                                    if (!(allowCaching && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        dirtyCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    dirtyCache = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is enqueued again when automatic downloads are
                                // on and the item is downloadable and not a live stream. A record
                                // left PLAYING or STREAMING for a row that is not the current one
                                // is set to STOPPED.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsActive || !isCurrentAudio))
                                {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    dirtyCache = true;
                                }
                            }
                            // The row playing now is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused. In any other state it is left
                            // as is.
                            if (playlistIsActive && isCurrentAudio)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(fileName, newState);
                                dirtyCache = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the cached-flag and DOWNLOADED checks run, and
                    // playback states are not touched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached)
                                {
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }
                                dirtyCache = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dirtyCache);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean result2 = (Boolean) result;
            if (!isCancelled() && result2 && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
