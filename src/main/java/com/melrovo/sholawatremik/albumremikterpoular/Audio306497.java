/*
 * Drives a playlist screen whose audio really plays in AudioService. Each playback command is a
 * startService intent built from an action string that the bound service returns, and the
 * service's broadcasts come back through receivers that refresh the seek bar, times, title and
 * rows. The list is built synchronously from resource arrays, or it is loaded from a JSON file or
 * expanded by the playlist manager service, which hands it over through its static loaded-playlist
 * slot and a broadcast. Each new list is reconciled with the service's own list before either is
 * replaced, so a playing track keeps its position. Binding and receiver registration happen in
 * onStart and are undone in onStop, so service-driven UI updates only arrive while the screen is
 * started.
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

import com.melrovo.sholawatremik.albumremikterpoular.AudioService.PlaybackState;
import com.melrovo.sholawatremik.albumremikterpoular.CacheItem.CacheState;
import com.melrovo.sholawatremik.albumremikterpoular.Playlist.AdvanceReason;
import com.melrovo.sholawatremik.albumremikterpoular.Playlist.PlaylistExpander;
import com.melrovo.sholawatremik.albumremikterpoular.Playlist.PlaylistOrigin;
import com.melrovo.sholawatremik.albumremikterpoular.Playlist.RepeatMode;
import com.melrovo.sholawatremik.albumremikterpoular.Playlist.ShuffleMode;
import com.melrovo.sholawatremik.albumremikterpoular.PlaylistAdapter.ContextMenuListener;
import com.melrovo.sholawatremik.albumremikterpoular.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one fixed playlist. It binds AudioService for playback and listens for local
 * broadcasts from AudioService, the playlist manager and SetRingtoneService. Playback controls act
 * on the service only while the service holds a playlist that matches this screen's playlist.
 * Otherwise they move only the local cursor.
 */
public class Audio306497 extends AndromoActivity implements
        View.OnClickListener,
        ItemClickListener,
        ContextMenuListener {

    /**
     * -1 means no colour has been chosen yet. onCreate replaces it with
     * ColorUtils.getDefaultColor, and it is later passed to ColorUtils.getDisplayName to build the
     * fallback share text.
     */
    int themeColor = -1;
    /**
     * Last toolbar colour received in onToolbarSwatchReady; it is painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Kept in step with cacheServiceConnection: true after onServiceConnected, false after
     * onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects. Download, queue and delete actions fall back to
     * starting AudioCacheService with an intent when it is null, while cancel and progress reset
     * simply do nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in the bundle and reapplied by a posted scrollTo in
     * onPrepareDialog, so the reader's place survives recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo sets all of them and always leaves
     * artist, album and year empty, and each is round-tripped through the saved instance state
     * under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when the info action is chosen and cleared by
     * showTrackInfo or a cancel; a non-null value restored in onCreate marks the screen as
     * restarting.
     */
    AudioItem gettingTrackInfo;
    /**
     * Task fetching track info, held so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataTask metadataTask;
    /**
     * URI that hasNewMetadata excludes from a new live-stream fetch. It is volatile, so a write
     * from any thread is seen by the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether onStop
     * saves the list to file and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was requested before the options menu created refreshMenuItem;
     * onCreateOptionsMenu then starts the spinner. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists; when
     * false the item is removed and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    /**
     * Assumed non-null after onCreate, because several methods call recyclerView.getAdapter()
     * without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The screen's list. onServiceConnected can replace it with the service's own instance and
     * PlaylistManagerReceiver with the manager's loaded list, so no code should keep an older
     * reference to it.
     */
    private Playlist playlist;

    /**
     * Refresh item of the inflated menu, or null when the menu is not built yet or the item was
     * removed; both spinner methods check it first.
     */
    private MenuItem refreshMenuItem;
    private PendingOperation pendingScanTask;
    private Audio306497.CacheSyncTask cacheSyncTask;

    /**
     * Views looked up lazily with findViewById when null. onStop nulls seekBar and trackTitleView,
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm, as the context menu groups use
     * them) and row index carried across permission dialogs and the system settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. It differs from the 1 to 3 codes that the
     * storage permission request uses, so onActivityResult and onRequestPermissionsResult can tell
     * the two flows apart.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static boolean defaultFlag = true;
    /**
     * One instance shared by every instance of this class; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Reused so that repeated shuffle or repeat taps replace the visible message instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no-track string to decide whether a title may be
     * overwritten or cleared.
     */
    private String statusTextBuffer;
    private int displayRotation = -1;
    /**
     * Both are overwritten by applyThemeColor, which onCreate calls; updateShuffleIcon and
     * updateRepeatIcon tint with whatever values they hold at the time.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;


    /**
     * Broadcast receiver for communication with AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored while the service holds a different list, so
            // playback started from another screen can't move this screen's seek bar or title.
            if (!isPlayingPlaylist())
                return;

            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {
                String serializedState = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the service must send one of
                // the PlaybackState constant names.
                PlaybackState state = PlaybackState.valueOf(serializedState);
                switch (state) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no-track text; a
                        // title holding a song name becomes empty, while the no-track text stays.
                        if (statusTextBuffer != null && !statusTextBuffer.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updatePlayerUi reloads duration, position and title, and while playing
                        // it schedules progressUpdater.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // Paused makes the current time blink; Playing, Stopped and Preparing all
                        // stop the blinking.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Preparing:
                        // Preparing already shows the pause button and rewinds the bar and the
                        // time to 0:00 for the new track.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {
                // Unlike the Stopped case, a missing seekBar is not looked up here, so position
                // updates are dropped until updatePlayerUi runs again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track text. A real text is blanked while the
                // service is stopped and the title shows something else, which matches what the
                // Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusTextBuffer != null && !statusTextBuffer.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);

            } else if (!"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                // The error text stays in the title until the next text or state update replaces
                // it.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies results from the playlist manager service. The playlist itself is taken from the
     * manager's static getLoadedPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the list held before the replacement below. It is true when the
                // service is bound and has no list or a matching one; a service playing another
                // screen's list gives false, so that list is not taken over.
                boolean serviceIsUsingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio306497.this.playlist))
                    serviceIsUsingPlaylist = false;
                // The stored modes are read first and then forced onto the incoming list, so the
                // user's shuffle and repeat choice wins over whatever the file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio306497_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService carries the service's current track into the new
                    // list before the adapter is rebuilt, so the highlighted row matches what is
                    // playing.
                    syncPlaylistWithService(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written straight back through the manager's SAVE
                    // action.
                    savePlaylistFile();
                    // If the service was playing the old list, the new one is installed here even
                    // when syncPlaylistWithService returned early because the new list no longer
                    // matches the service's.
                    if (serviceIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi stops the blinker, so a paused service needs it started again
                    // here.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused && progressBlinker != null)
                            progressBlinker.start();
                    }
                }

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the list is expanded from the resource arrays instead; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request asks the manager to save, and updatePlayerUi is not called.
                boolean serviceIsUsingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio306497.this.playlist))
                    serviceIsUsingPlaylist = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio306497_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                hideRefreshAction();

            } else if (!"com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error stops the spinner; saving and loading errors
                        // leave the screen as it is.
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
     * Broadcast receiver for communication with SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache states of the playlist's tracks with the cache files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute dereference it
         * without a check.
         */
        Audio306497 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache entry is written, and used only to decide whether onPostExecute
            // redraws the list.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache files are looked up on disk only when the cache is available. Otherwise
                // every file counts as missing, so cached entries lose the flag and DOWNLOADED
                // entries fall back to NONE.
                boolean deleteExpiredItems = CacheSettings.isStorageAvailable();
                // Read once per run, so a settings change takes effect on the next run.
                boolean autoDownloadNewItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Decided once per run. When it is false, currentTrack is AudioItem.empty(),
                    // and isCurrentTrack is never used on its own because each use is paired with
                    // serviceIsUsingPlaylist.
                    boolean serviceIsUsingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (serviceIsUsingPlaylist)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item, so a cancel from onStop ends the scan between two
                        // items.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Items without a cache entry skip the reconciliation, yet the playing
                            // track can still receive a state further down.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone has its cached flag
                                // cleared. A cached entry whose file is still present is left as
                                // it is.
                                if (cacheItem.cached) {
                                    boolean foundCache = false;
                                    if (deleteExpiredItems && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        foundCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!foundCache) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (deleteExpiredItems && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        cacheFileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    changed = true;
                                }

                                // Taken from the cacheItem fetched before the writes above.
                                CacheState cacheState = cacheItem.state;
                                // QUEUED items are queued for download again only when
                                // auto-download is on, and never for live streams or items that
                                // aren't downloadable.
                                if (autoDownloadNewItems && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!serviceIsUsingPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged in any other state.
                            if (serviceIsUsingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused() == true) {
                                    activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the cached and DOWNLOADED reconciliation
                    // runs. The continue statements skip items that need no change, so they don't
                    // set changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean foundCache = false;
                                    if (deleteExpiredItems && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        foundCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!foundCache)
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    else
                                        continue;
                                } else if (cacheItem.state != CacheState.DOWNLOADED)
                                    continue;
                                else {
                                    boolean cacheFileExists = false;
                                    if (deleteExpiredItems && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        cacheFileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null && activity.audioCacheService == null) {

            }
            // Boxed because the raw AsyncTask passes its result as an Object; onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled run, or a run that changed nothing, leaves the list as drawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True for any non-null URI except the one stored in lastBadHtml; with lastBadHtml holding
     * stream A, asking for A gives false and stream B gives true.
     */
    private boolean hasNewMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch fields at once, then builds the dialog text in a Runnable posted to
     * handler, which runs on the thread that created the activity, where showDialog and
     * removeDialog are called.
     */
    void showTrackInfo(final AudioItem item, final ParsedResult result) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String trackDetails = "";
                    // ParsedResult.empty() is compared by identity, so passing that object means
                    // only the item's own title and description are shown.
                    if (result != null && result != ParsedResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, a blank line, then
                        // the song; item "Station" and song "Tune" give "Station", an empty line,
                        // "Tune".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Stream details go one per line: online or offline from a non-zero
                        // status, then current and unique listeners, peak, maximum and bitrate.
                        trackDetails += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackDetails += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackDetails += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackDetails += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackDetails += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackDetails;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to their
     * labels; setAsSound passes its type straight through. Any other value throws
     * IllegalArgumentException, which is why the context menu's code 3 for alarms is turned into
     * TYPE_ALARM before reaching here.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio306497_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // AudioService
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; a disconnect or onStop leaves the
     * last reference in place, so a non-null value alone doesn't prove the service is connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All five switches are true here. They decide which context menu entries appear and which
     * context actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Every receiver is registered on this LocalBroadcastManager, so they only get broadcasts sent
     * within the app's own process.
     */
    private LocalBroadcastManager broadcastManager;

    // Time display blinker
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted Runnables run on the thread that created it;
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();

    // Progress blinker
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null)
                return;
            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() == true)
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio306497_activity_title);

        // The controls are inflated from a stub; NO_ID as the inflated id keeps whatever id the
        // inflated layout declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The activity listens to all six control buttons, and onClick tells them apart by view
        // id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorUtils.getDefaultColor(this);
        boolean restarting = false;
        // Restores what onSaveInstanceState wrote; each key here must match the key used there,
        // LastBad7Html included.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the screen was destroyed marks it as restarting, which
            // changes the maximum file age used below.
            if (gettingTrackInfo != null)
                restarting = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusTextBuffer = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the playlist and the service are ready.
            if (statusTextBuffer != null)
                setTrackTitle(statusTextBuffer);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the screen doesn't start the track again; -1
        // means no track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Three cases. If the manager is idle and the list is expandable, it is loaded from file
        // asynchronously. If the manager is idle and the list is not expandable, it is built
        // synchronously from the resource arrays. If the manager is already loading, its list
        // arrives by broadcast, and progress is shown only while an expansion is running.
        if (!Audio306497_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio306497_track_types, R.array.Audio306497_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start, or a recreation without an open info dialog or running fetch,
                // accepts a saved file up to one day old (1000*60*60*24 = 86,400,000 ms);
                // otherwise 0 is passed as the maximum age.
                long maxAgeMillis = 0;
                if (savedInstanceState == null || (!showingTrackInfo && !restarting))
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);

            } else {
                // Built in place from the resource arrays, so the list and its adapter exist
                // before onCreate returns; path is the asset folder used for asset tracks.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio306497/playlist_788986_688754_306497";
                expander = expander.fromResources(this,
                        R.array.Audio306497_track_files,
                        R.array.Audio306497_track_titles,
                        R.array.Audio306497_track_descriptions,
                        R.array.Audio306497_track_types);
                expander.origin = PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                setupRecycler();
            }
        } else {
            // If started fresh, check whether the playlist for this audio is expandable
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio306497_track_types, R.array.Audio306497_track_files);
            // Only a running expansion shows the spinner; a running load does not.
            if (Audio306497_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Theme colours are applied first; onToolbarSwatchReady recolours the controls later with
        // the swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to read the saved JSON file if it is no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.action.LOAD", null, this, Audio306497_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306497_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager's static slot is seeded with a list built without fromResources, carrying only
     * path, origin, modes and class name, while the intent carries the resource ids of the tracks.
     * The manager saves after expanding, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio306497_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio306497/playlist_788986_688754_306497";
        expander.origin = PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Audio306497_PlaylistManager.setLoadedPlaylist(expanderPlaylist);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306497_track_files);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306497_track_titles);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306497_track_descriptions);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306497_track_types);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306497_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Track to start once both the service and the list are ready; -1 means none.
     * onServiceConnected acts only with a list and setupRecycler only with a service, and
     * whichever acts first consumes it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, so the bound service must return that type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the lists are compared, so it first shows whatever the
            // service was already doing.
            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Compare playlist with audio service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one simply takes this screen's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // There's a service playlist that seems to match the activity's playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance, so the rows show the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // The intent's track takes precedence over pendingAutoPlay. Both are consumed, so
                // a track starts at most once per connection. As in setupRecycler, it starts only
                // while the service is stopped or paused on a different list.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canStart)
                        playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Runs on every connection: the active cache file is set, then this screen's own cache
            // file is preloaded.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preload("Audio306497_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingScanTask = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown as a toolbar action with its own icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Stays on the off item if the stored mode is none of the three.
                int mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(mode);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Indeterminate progress shown while track info is fetched; the fetch itself is
                // started from onPrepareDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and clears both fields, and
                        // removeDialog discards the dialog so the next request creates it afresh.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means a later recreation no longer counts the
                                // dialog as open.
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
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown. For the info dialog it copies the stored
        // texts into the view; for the progress dialog it starts the fetch, so
        // showDialog(DIALOG_TRACK_INFO_PROGRESS) is what begins fetching track info.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the no-title string instead.
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View headingView = null;
                    View lineView = null;
                    // Each optional section hides its heading, divider and text together when its
                    // value is null or empty, so no bare heading remains; album, year, stream
                    // details and description repeat this pattern.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would find no content height to move
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem item = gettingTrackInfo;
                // With no item to fetch, the dialog is removed from a posted Runnable, after this
                // prepare call has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch stream details unless hasNewMetadata rules the URI out, in
                // which case only the item's own data is shown.
                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        gettingTrackInfo = item;
                        // Audio306497RemoteInfoCallback shows the result and keeps the URL of a stream whose
                        // server sent no status line in lastBadHtml.
                        Audio306497RemoteInfoCallback listener = new Audio306497RemoteInfoCallback(this, item);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, ParsedResult.empty());
                    break;
                }
                gettingTrackInfo = item;
                // For assets and files the callback ignores its MetadataResult and shows the
                // item's own title and description.
                MetadataTask.MetadataCallback listener = new MetadataTask.MetadataCallback() {
                    @Override
                    public void metadataTaskResults(MetadataResult result) {
                        showTrackInfo(item, ParsedResult.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The asset path is folder, "/", then uri: folder "F" and uri "a.mp3" give
                        // "F/a.mp3", and a null or empty folder leaves "a.mp3". Without a playlist
                        // the screen's fixed asset folder is used.
                        String playlistAssetFolder = playlist != null ? playlist.folder : "Audio306497/playlist_788986_688754_306497";
                        String path = playlistAssetFolder != null && !"".equals(playlistAssetFolder) ? playlistAssetFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ParsedResult.empty());
                                }
                            });
                        }
                    }
                    break;
                }
                // Any other item is handed to the file task by its URI.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current index whenever the screen loses focus.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return from stopped: an EXPANDED status runs the
        // expansion again, SAVED reloads a file up to a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio306497_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is running; onCreate treats its presence as a restart.
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read live from the open dialog. When the dialog isn't open no offset is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusTextBuffer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action; BIND_AUTO_CREATE creates the service if it is not running.
        // The pending flag stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }


        // Runs before the new connection reports, so it works from whatever audioService already
        // holds, which is null on the first start.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written to file unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio306497_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }
        // A running cache sync is cancelled so it doesn't redraw the list of a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Guarded by the flags because unbindService throws IllegalArgumentException for a
        // connection that was never bound.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are dropped so the next start looks them up again; hideRefreshAction
        // also clears any pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the service reference dropped, so no later code uses
        // either.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int viewId = v.getId();
        // Play always installs this screen's list in the service, taking over from any other list,
        // and starts at the list's current index, or 0 without a list; after two Next taps from
        // track 0 the service starts at track 2.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop act on whatever the service is playing, even another screen's
                // list.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;

        } else if (viewId == R.id.prev) {
            // While the service plays this list the service steps; otherwise only the local cursor
            // moves and the rows redraw, so the next Play starts from there.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;

        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;

        } else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
            // with a toast.
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;

        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A context item carries the track index as its item id and the action as its group id
        // (see onCreateItemContextMenu); an id of -1 is not a track.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();

        switch (groupId) {
            // Track info
            case 6: {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }
            // Ringtone
            case 1:
                // Write-settings access comes first; without it the system settings screen is
                // requested and the choice resumes in onActivityResult. Notification and alarm
                // follow the same pattern.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        startSoundSetting(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                }
                return true;
            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        startSoundSetting(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                }
                return true;
            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        startSoundSetting(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                }
                return true;
            // Share
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text describes the long-pressed track, with the screen's
                            // display name as the fallback when it is empty.
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Play
            case 14:
            // Both play groups start the chosen track and leave the switch, reaching the common
            // return at the end.
            case 15: {
                playTrackAt(trackIndex);
                break;
            }
            // Pause
            case 16:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current one; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Rewind the track and reset its cached position
            case 18: {
                if (audioService != null && playlist != null) {
                    // On the current track of this list the service also seeks to 0; any other
                    // track only has its stored progress reset, which needs the cache service.
                    boolean reset = false;
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Download song and play it afterwards
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // requestCode identifies the play PendingIntent, and a second
                        // RequestCodes.next() gives the load PendingIntent its own code.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = null;
                        Playlist selectedPlaylist = playlist;
                        String selectedItemTitle = audioItem.title;
                        // The play intent names the track, the playlist id, the manager's action
                        // prefix and, when non-empty, the title, plus a PendingIntent that starts
                        // the manager's load of the playlist file.
                        Intent serviceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null)
                            serviceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", selectedPlaylist.id);
                        serviceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio306497_PlaylistManager.getActionPrefix());
                        if (selectedItemTitle != null && !selectedItemTitle.isEmpty())
                            serviceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", selectedItemTitle);
                        Intent serviceLoadIntent = Audio306497_PlaylistManager.newLoadIntent(this, "Audio306497_playlist.json");
                        serviceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        serviceLoadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        // The play PendingIntent travels with the download: directly when the
                        // cache service is bound, otherwise in a DOWNLOAD intent with AUTOPLAY
                        // set. A null PendingIntent falls through to an error toast.
                        if (pendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else {
                                Intent cacheServiceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Queue song
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Queuing skips live streams and items that aren't downloadable.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the same download is requested through an
                        // intent with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.uri);
                        else {
                            Intent cacheServiceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                return true;
            }
            // Cancel download
            case 13: {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            // Delete cache file
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion works bound or not; when unbound it is sent as a DELETE intent.
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.uri);
                        else {
                            Intent cacheServiceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, and the shuffle items, also reach the base class because handled
        // ends up false.
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            ShuffleMode mode = (item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL);
            setShuffleMode(mode, null);
            // Still passed on to the base class
            handled = false;

        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices need a playlist; without one the item goes to the base class.
            if (playlist != null)
                setRepeatMode(RepeatMode.OFF, null);
            else
                handled = false;

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
                handled = false;

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                handled = false;

        } else if (id == R.id.goto_current_track) {
            // Only shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.refresh) {
            // The playback state is saved before the list is rebuilt; the spinner then starts, and
            // PLAYLIST_EXPANDED installs the result.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.share) {
            String nowPlayingText = "";
            // Share text prefers the service's track: "listening to" plus its title unless that is
            // the no-track text, then the track URI when shareable. Without a service track the
            // local current item is described, and with nothing at all the screen's display name
            // is used.
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, trackName);
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.hasShareableUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentTrack.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1)
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());

            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else
            handled = false;

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id names the action and its item id carries the row index, which
        // onContextItemSelected decodes. An invalid index gets no entries; a null item still gets
        // the sound and share entries but no info entry.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds "title (details)" from whichever of artist, album and year exist: artist A, album B,
     * year Y give "T (A, B, Y)"; album and year give "T (B, Y)"; year alone gives "T (Y)". A
     * shareable URI follows after a space, an item without title uses its URI, and the result is
     * wrapped in the listening-to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details += year;
                    } else {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A playing state only counts for this screen's list; otherwise the play button shows.
        // Exactly one of play and pause is visible after this.
        if (isPlaying && !isPlayingPlaylist())
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingPlaylist() {
        // The single test for whether controls and broadcasts apply to this screen: the service
        // reference is set and its list matches this one.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
            return true;
        else
            return false;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; before that there is no runtime check, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasPhone() {
        boolean hasPhone = true;
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            hasPhone = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Second step after write-settings: the storage write permission. When granted, code 1, 2 or 3
     * becomes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and is applied at once. Otherwise the
     * same 1 to 3 code is the permission request code, so onRequestPermissionsResult can pick the
     * type, with pendingTrackIndex supplying the row.
     */
    private void startSoundSetting(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after the user
            // confirms; a negative answer or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio306497.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int type = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, type);
                    break;
            }
            // Cleared after a direct apply, so a later result callback finds nothing pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a rationale, then opens the system write-settings screen for this package; the code
     * and row stay pending for onActivityResult, and a refusal clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // The permission is checked again rather than trusting resultCode. If granted, the
            // saved request continues to the storage step; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from startSoundSetting, and a grant applies the matching sound to
        // pendingTrackIndex. An empty grantResults applies nothing. The pending fields are cleared
        // in every case.
        int type = RingtoneManager.TYPE_RINGTONE;
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, type);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved so setupRecycler can scroll back to it; -1,
            // meaning no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // getPreferences is private to this activity, separate from the named settings file
            // that holds shuffle and repeat.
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

    private void stopBlinking() {
        // Needs currentTimeView; the view is left visible so a blink never ends in its hidden
        // phase.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on each call. Without a service or with another list
        // playing, everything resets to the no-track state and the method returns early.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            // With a track loaded the bar's range is the duration; a position of -1 shows 0 and
            // 0:00, and a duration of -1 shows 0:00 as the total.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no text is stored, or the
                // no-track text shows, so an error message set earlier survives; playTrackAt nulls
                // trackTitleView to force this update.
                if (trackTitleView == null || statusTextBuffer == null || statusTextBuffer.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                String seekText = "0:00";
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    seekText = TimeFormatter.format(seekPosition);
                } else
                    seekBar.setProgress(0);
                setCurrentTimeText(seekText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progressUpdater while playing.
                if (audioService.isPlaying() == true)
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // Dragging seeks the service only while it plays this list, but the time label follows
            // the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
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
        }
    }

    private void savePlaylistFile() {
        // The list travels through the manager's static loaded-playlist slot, not the intent, so
        // setLoadedPlaylist has to run before startService.
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306497.PlaylistManager.action.SAVE", null, this, Audio306497_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306497_playlist.json");
        Audio306497_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        // The local list is shuffled first; the service's list is shuffled only when hasSameOrder
        // says it doesn't already share the local order, or when there is no local list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back, so the mode survives
        // restarts and is applied to lists loaded later.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The stored name wins; the playlist and service fallbacks apply only when the preferences
     * object is null. Enum.valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // The service gets the mode through its setter even while playing another list; the local
        // list only has its field set.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE name first, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private SharedPreferences getSettingsPrefs() {
        // A named file rather than getPreferences; in this code it holds only the shuffle and
        // repeat keys.
        return getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps whatever drawable is shown and only applies the active tint; the other
            // cases reset the shuffle drawable and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain
            // repeat drawable and differ by tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands list to the service while keeping the service's position. If the service holds a list
     * that is neither identical to the field playlist nor matches list, it is left alone and
     * nothing is handed over. Otherwise the playing track is located in list: by the service's
     * index if that still points at the playing item, else by object, else by uri. The position is
     * applied only when the index is valid. The player state is copied over, then list is
     * installed and startIndex reset.
     */
    private void syncPlaylistWithService(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject((Object) playlist)) {
                    if (!servicePlaylist.matches(list))
                        return;
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the playing
                    // item. If the service is at index 5 but the playing item now sits at index 2
                    // of list, the object lookup, or failing that the URI lookup, yields 2.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();
                        if (serviceTrackItem != null) {
                            // Try to set the track index using the same object comparison or by URI
                            serviceTrackIndex = list.indexOf(serviceTrackItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = list.indexOf(serviceTrackItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // If service track index is valid, set new playlist's current state to match
                    if (list.isValidIndex(serviceTrackIndex))
                        list.setCurrentIndex(serviceTrackIndex);
                }
                // Copied whether or not an index was carried over, so list reports the service's
                // playing, paused or stopped state.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    private void setupRecycler() {
        if (recyclerView == null)
            return;
        // The adapter is created once, with this activity as click and context-menu listener;
        // later lists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio306497));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // A pending auto-play runs only once the service is bound; otherwise autoPlayTrack waits
        // for onServiceConnected. It starts when the service is stopped, or paused on another
        // list, and is consumed either way.
        if (playlist != null && audioService != null) {
            // Check if a pending track should be played
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrackAt(0);
            }
            pendingAutoPlay = false;
        }
    }

    private void playTrackAt(int trackIndex) {
        // The local cursor moves even without a service, so the row is selected either way.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        // The item comes from the adapter; an index the adapter can't resolve means nothing is
        // sent.
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Installs this list in the service and sends the play action for the row; nulling
            // trackTitleView makes updatePlayerUi rewrite the title for the new track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service isn't bound yet, the play intent also binds it, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    private void setTrackTitle(String title) {
        // Buffered first, so the text is saved and restored even when the view isn't found.
        statusTextBuffer = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: mounted external storage, a playlist, a valid row, not a live
        // stream, and for ringtones a phone radio; each failure shows a toast, naming the sound
        // type where it applies.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's asset folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * With -1, the active colour is the toolbar theme's primary text colour; any other value
     * is used as it is. The inactive colour is that theme's inactive tint of the active colour, or
     * equals the active colour when the theme has no toolbar attribute. Shuffle and repeat get the
     * inactive tint here, and their update methods retint them by mode.
     */
    private void applyThemeColor(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme without the attribute resolves to 0, which leaves activeColor at its
            // previous value.
            if (colorId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, colorId));
            }
        } else
            activeColor = toolbarSwatchColor;
        inactiveColor = activeColor;
        int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, colorId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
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
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // -1 means no toolbar colour, so the controls background is left unchanged; the swatch
        // colour is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    private void showRefreshAction() {
        // Without the menu item the spinner is only requested, and onCreateOptionsMenu starts it
        // once the item exists.
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            showProgress = false;
        }
        startProgressWhenReady = showProgress;
    }

    private void hideRefreshAction() {
        // Clears the spinner and any pending spinner request together.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; dismissing the
        // dialog goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Empty messages are ignored; the single Toast is created lazily and then reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
