/*
 * Runs a screen that lists a playlist, drives a bound playback service and, when one is connected,
 * a cache service, and offers per-track actions: set as ringtone, notification or alarm sound,
 * share, download, rewind and show details. The playlist comes either straight from resource
 * arrays or, when expandable, from a separate playlist manager service. That service loads,
 * expands and saves the playlist and reports back by local broadcast to PlaylistManagerReceiver.
 * onStart binds the playback service and registers three receivers, and onStop undoes both;
 * AudioServiceReceiver turns state, position, title and error broadcasts into seek bar, time,
 * title and button updates. While a track plays, progressRunnable polls the position once a
 * second. Shuffle and repeat choices persist in shared preferences and are copied onto both the
 * local and the service playlist whenever a playlist arrives.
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

public class Audio306503 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the playback service's local broadcasts while the activity is started. Every action
     * is ignored unless the service holds a playlist matching this screen's one
     * (isPlaylistActive), so broadcasts about another screen's playlist leave these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {

            String action = broadcastIntent.getAction();

            if (isPlaylistActive()) {

                if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = broadcastIntent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                    broadcastIntent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);

                    // valueOf needs the extra to hold an exact PlaybackState name: a missing extra
                    // or an unknown name throws instead of falling through the switch.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {

                        case Stopped: {

                            // seekBar is cleared in onStop and reloaded in refreshPlayerUi, so it
                            // is looked up again here in case a stop arrives before the next
                            // refresh.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // A stopped track resets the time label to zero and makes it steady,
                            // since blinking only marks a paused track.
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            showBlinkingTime();

                            // The title is blanked only while it shows a real track name; the
                            // no-track placeholder is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        }
                        case Preparing: {

                            // Preparing shows the service's now-playing text at once, so the title
                            // changes before audio starts, and resets the position to zero because
                            // the new track has not begun.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            showBlinkingTime();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        }
                        case Playing: {

                            // Playing reloads the whole player UI, which also sets the seek bar
                            // maximum to the new duration and schedules progressRunnable.
                            refreshPlayerUi();

                            updatePlayPauseButtons(true);

                            showBlinkingTime();
                            break;
                        }
                        case Paused: {

                            updatePlayPauseButtons(false);

                            // Paused makes the current time blink; the other states call
                            // showBlinkingTime, which stops the blink again.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }

                    // Each state broadcast redraws the list so the rows are rebound against the
                    // new player state.
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }

                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {

                        // The position is in the same scale as the seek bar maximum set from
                        // getDuration, so it goes straight to setProgress and to TimeFormatter.
                        int position = broadcastIntent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String newText = broadcastIntent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string. A non-empty text is
                    // blanked when the service is stopped and the title already shows something
                    // other than the placeholder, matching the Stopped case above.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {

                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);

                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {

                    // An error replaces the title only when it carries a message.
                    String errorMessage = broadcastIntent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {

            String action = broadcastIntent.getAction();

            if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service. The loaded or expanded playlist is taken from the
     * manager's static getCurrentPlaylist slot, not from the broadcast's extras; the broadcast
     * only says which step finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {

            String action = broadcastIntent.getAction();

            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: the service is updated only when
                // it has no playlist or still plays this screen's old one, so a service busy with
                // another screen's playlist keeps it.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The saved modes are read first and copied onto the new playlist, so the user's
                // last choice overrides whatever modes the loaded data holds.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio306503_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the list is rebound, so the new playlist
                    // carries the service's current index and player state when the adapter draws
                    // it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded playlist is written straight back through the manager, so the
                    // stored file carries the modes just applied.
                    savePlaylist();

                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        // Every hand-over of a playlist to the service in this class also resets
                        // startIndex to 0.
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // refreshPlayerUi never starts the blink, so a paused service on this playlist
                    // gets it started here.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the manager had nothing to load, the playlist is rebuilt from the resource
                // arrays through the manager's expand step.
                expandPlaylist();

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as PLAYLIST_LOADED, except that no save is sent here, because
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner is hidden even when no playlist came back.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio306503_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }
                }

                hideRefreshProgress();

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion failure clears the refresh spinner; save and load failures
                // leave it, and a missing status extra does nothing.
                boolean hideProgress = false;

                String statusString = broadcastIntent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {

                            hideProgress = true;
                            break;
                        }
                    }
                }

                if (hideProgress) {
                    hideRefreshProgress();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Walks the playlist on a background thread and reconciles each track's cache record with the
     * file system and the playback service. It returns Boolean true when any record changed, so
     * onPostExecute redraws the list; onStop cancels a running pass.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean result = false;

            // Needs both a playlist and a connected cache service; otherwise the pass returns
            // false and the list is not redrawn.
            if (playlist != null && cacheService != null) {

                // Both settings are read once per pass, so a change during the walk takes effect
                // on the next pass.
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Current-track handling applies only when the service plays this same
                    // playlist; otherwise currentItem is AudioItem.empty() and the playing-state
                    // updates further down are skipped by the playlistLoaded test.
                    boolean playlistLoaded = playlist.matches(audioService.getPlaylist());

                    AudioItem currentItem;
                    if (playlistLoaded) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Checked before each item so cancel(true) ends the walk between tracks;
                        // the result gathered so far is still returned.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean currentAudio = item.isSameAs(currentItem);

                            // Tracks without a cache record skip reconciliation but still get the
                            // playing-state update below.
                            boolean cacheStored = cacheService.hasItem(uri);
                            if (cacheStored) {

                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A record marked cached is checked against its file: a missing
                                // file, an empty file name or disabled caching all clear the flag.
                                // Example: cached with fileName "a.mp3" whose getFilePath result
                                // is not on disk gives setItemFlag(uri, false) and result true.
                                if (cacheItem.cached) {

                                    boolean cacheFileExists = false;

                                    if (cachingEnabled && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            cacheFileExists = file.exists();
                                        }
                                    }

                                    if (!cacheFileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }

                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cacheFileExists = false;

                                    if (cachingEnabled && cacheService != null) {

                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            cacheFileExists = file.exists();
                                        }
                                    }

                                    if (cacheFileExists) {

                                        cacheService.setItemFlag(uri, true);

                                    } else {

                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // Re-read from cacheItem after the updates above, in case they
                                // changed this record.
                                cacheState = cacheItem.state;
                                // With auto-download on, a queued track goes to the download queue
                                // unless it is not downloadable or is a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the service's current one, or while the service plays
                                    // another playlist, is set to STOPPED.
                                    if (!playlistLoaded || !currentAudio) {
                                        cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the record as it is.
                            if (playlistLoaded && currentAudio) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a playback service only the file checks run; playing states and
                    // auto-download are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            boolean cacheStored = cacheService.hasItem(uri);
                            if (cacheStored) {

                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (cacheItem.cached) {

                                    boolean cacheFileExists = false;

                                    if (cachingEnabled && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            cacheFileExists = file.exists();
                                        }
                                    }

                                    if (!cacheFileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cacheFileExists = false;
                                    if (cachingEnabled && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            cacheFileExists = file.exists();
                                        }
                                    }

                                    if (cacheFileExists) {

                                        cacheService.setItemFlag(uri, true);

                                    } else {

                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {

                AudioCacheService service = cacheService;
            }

            // Boxed because the task is raw-typed; onPostExecute casts it back to Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean updated = (Boolean) result;

            if (!isCancelled()) {

                // Redraws only when the pass reported a change and the list exists.
                if (updated && recyclerView != null) {

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text from the listening_to format: the title followed, in parentheses, by
     * whichever of artist, album and year are non-empty, then the URI when hasShareableUri. An
     * untitled track uses its URI alone, and a null item gives the format with an empty string.
     * Example: title "Song", artist "A", album "B" gives "Song (A, B)".
     */
    private String buildNowPlayingText(AudioItem trackDetails) {

        String nowPlaying = "";

        if (trackDetails != null) {

            String trackTitle = trackDetails.title;

            if (trackTitle != null && trackTitle.length() > 0) {

                boolean hasTitle = false;
                boolean hasArtist = false;
                boolean hasAlbum = false;

                String artist = trackDetails.artist;
                String album = trackDetails.album;
                String year = trackDetails.year;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                // hasTitle here records a non-empty year, not the title.
                if (year != null && year.length() > 0) {
                    hasTitle = true;
                }

                if (hasArtist || hasAlbum || hasTitle) {

                    // The ", " separator goes before album and year only when something precedes
                    // them inside the parentheses.
                    String badge = trackTitle + " (";

                    if (hasArtist) {

                        badge += artist;
                        if (hasAlbum) {

                            badge += ", " + album;
                        }
                        if (hasTitle) {

                            badge += ", " + year;
                        }

                    } else if (hasAlbum) {

                        badge += album;
                        if (hasTitle) {

                            badge += ", " + year;
                        }

                    } else if (hasTitle) {

                        badge += year;
                    }
                    trackTitle = badge + ")";
                }

                // A shareable URI is appended after a space; trackTitle is non-empty in this
                // branch, so the space is always added.
                if (trackDetails.hasShareableUri()) {

                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackDetails.uri;
                }

                nowPlaying = trackTitle;

            } else {

                // An untitled track falls back to its bare URI; with no URI either, the text
                // inside the format stays empty.
                String uri = trackDetails.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = trackDetails.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the set-as flow, after the write-settings check. It stores the request, then
     * runs setTrackAs at once when storage writing is already granted, or asks for the permission
     * with the menu type (1, 2 or 3) as request code so onRequestPermissionsResult can finish it.
     * Menu types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types 1, 2
     * and 4.
     */
    private void ensureStoragePermission(int ringtoneType, int position) {

        // Stored before any dialog so the positive button and the permission result can read them
        // later.
        pendingRequestType = ringtoneType;
        pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, a confirm dialog explains first;
            // only OK goes on to the request, and Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {

                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // The request code is the stored menu type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio306503.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            }
                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            }
                            default: {

                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });

            } else {

                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {

            // Any type other than 1, 2 or 3 does nothing here but still clears the pending
            // request.
            switch (ringtoneType) {

                case 1: {

                    setTrackAs(position, 1);
                    break;

                }
                case 2: {

                    setTrackAs(position, 2);
                    break;

                }
                case 3: {

                    setTrackAs(position, 4);
                    break;

                }
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; onCreate passes 0 while restoring the details dialog or a fetch, and one day
     * (86400000 ms) otherwise. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {

        Intent playlistIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.action.LOAD", null, this, Audio306503_PlaylistManager.class);
        playlistIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306503_playlist.json");
        playlistIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistIntent);
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored, so no track is started for them.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action and its item id is the
     * track position, both read back in onContextItemSelected: 6 details, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The ringtone entry also needs a phone radio, and an invalid
     * index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (this.playlist != null && this.playlist.isValidIndex(position)) {

            AudioItem trackInfo = this.playlist.getItem(position);
            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventKey() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, scrolls back to
     * the saved position, then runs any pending autoplay once the service is connected.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio306503);
            recyclerView.setAdapter(playlistAdapter);
        } else {

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {

                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is this activity's own store, separate from getPrefs;
        // savePlaybackState writes listIndex there.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits for both a playlist and a connected service; if the service is not
        // connected yet, onServiceConnected runs the same check later.
        if (playlist != null && audioService != null) {

            // An AutoPlayTrack index from the launch intent wins over autoPlayPending. Playback
            // starts only when the service is stopped or paused on another playlist, so a running
            // or paused track of this playlist is not restarted; the flags clear either way, so
            // autoplay happens at most once.
            if (autoPlayTrack >= 0) {

                boolean playlistLoaded = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {

                boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {

                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (this.audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                // When the service holds a different object it must describe the same playlist, or
                // nothing is handed over. The service's index is kept if it still points at the
                // service's current item; otherwise that item is looked up in the new playlist,
                // first as an item and then by URI. Example: the current item moved from index 3
                // to index 5 in the reloaded list gives setCurrentIndex(5).
                if (!servicePlaylist.isSameObject(this.playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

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

                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service had a playlist, including when
                // it held this same object.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no playlist at all, which hands it the new one
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Dispatches a context-menu choice: the group id names the action and the item id is the track
     * position set when the menu was built. An item id of -1 and unknown groups go to the
     * superclass; a known group whose conditions fail breaks out and still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int track = menuItem.getItemId();
        if (track == -1) {

            return super.onContextItemSelected(menuItem);
        }

        int type = menuItem.getGroupId();
        switch (type) {

            // Set-as actions check write-settings access first (always granted below API 23), then
            // the storage permission; without write-settings access the user is sent to the system
            // page and onActivityResult resumes the flow.
            case 1: {

                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        ensureStoragePermission(1, track);
                    } else {
                        requestWriteSettings(1, track);
                    }
                    return true;
                }
                break;

            }
            case 2: {

                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        ensureStoragePermission(2, track);
                    } else {
                        requestWriteSettings(2, track);
                    }
                    return true;
                }
                break;

            }
            case 3: {

                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        ensureStoragePermission(3, track);
                    } else {
                        requestWriteSettings(3, track);
                    }
                    return true;
                }
                break;

            }
            case 4: {

                if (shareEnabled) {

                    Intent shareIntent = null;
                    int alertMessage = -1;
                    // Sharing one track uses the same text builder as the share menu for an idle
                    // player; with no playlist or no item at that position a long toast explains
                    // instead.
                    if (playlist != null) {

                        AudioItem trackInfo = playlist.getItem(track);
                        if (trackInfo != null) {

                            String nowPlaying = buildNowPlayingText(trackInfo);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ColorUtils.getDisplayName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            alertMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        alertMessage = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);

                    } else {
                        Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;

            }
            case 6: {

                if (playlist != null) {

                    AudioItem trackInfo = playlist.getItem(track);
                    if (trackInfo != null) {

                        trackInfo.type.isLiveStream();

                        // The item is kept for onPrepareDialog, which starts the details fetch
                        // when the progress dialog is shown; onSaveInstanceState also keeps it
                        // across recreation.
                        pendingTrackInfoItem = trackInfo;
                        showDialog(Audio306503.DIALOG_FETCHING_TRACK_INFO);
                    }
                }

                return true;
            }
            // Download-and-play for a downloadable, non-live track: builds a PLAY intent for this
            // track and playlist, wraps it in a PendingIntent and hands it to the cache service's
            // download with autoplay on. With no connected cache service, the same request goes to
            // AudioCacheService by intent with the AUTOPLAY and AUTOPLAY_INTENT extras.
            case 11: {

                if (playlist != null) {

                    final AudioItem trackInfo = playlist.getItem(track);
                    if (trackInfo != null && trackInfo.isDownloadable()) {

                        boolean needsNetworkConnection = trackInfo.type.isLiveStream();
                        if (!needsNetworkConnection) {

                            // Both PendingIntents get fresh request codes from RequestCodes. With
                            // flags 0, the same code and an equal intent would hand back an
                            // existing PendingIntent instead of a new one.
                            int pendingIntentRequestCode = RequestCodes.next();

                            final Playlist loadPlaylist = playlist;
                            final String trackTitle = trackInfo.title;

                            Intent startPlaybackIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
                            startPlaybackIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", track);
                            startPlaybackIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                            if (loadPlaylist != null) {
                                startPlaybackIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", loadPlaylist.id);
                            }
                            startPlaybackIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio306503_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startPlaybackIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", trackTitle);
                            }

                            // The PLAY intent also carries a PendingIntent that reloads this
                            // playlist file through the manager, along with the playlist id and
                            // the manager's action prefix.
                            Intent loadPlaylistIntent = Audio306503_PlaylistManager.createLoadIntent(this, "Audio306503_playlist.json");
                            final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            startPlaybackIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            final PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, startPlaybackIntent, 0);
                            if (playPendingIntent != null) {

                                if (cacheService != null) {

                                    cacheService.download(trackInfo.uri, false, true, playPendingIntent);
                                } else {

                                    Intent autoPlayIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", trackInfo.uri);
                                    autoPlayIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(autoPlayIntent);
                                }
                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            buildEventKey();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                }

                break;

            }
            // Queues a download without autoplay; live streams and tracks that are not
            // downloadable fall through to the final return true.
            case 12: {

                if (playlist != null) {

                    AudioItem trackInfo = playlist.getItem(track);
                    if (trackInfo != null && trackInfo.isDownloadable()) {

                        boolean needsNetworkConnection = trackInfo.type.isLiveStream();
                        if (!needsNetworkConnection) {

                            if (cacheService != null) {

                                cacheService.enqueueDownload(trackInfo.uri);

                            } else {

                                Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", trackInfo.uri);
                                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                }

                break;

            }
            // Cancelling needs a connected cache service; unlike download and delete, there is no
            // intent fallback.
            case 13: {

                if (playlist != null && cacheService != null) {

                    AudioItem trackInfo = playlist.getItem(track);
                    if (trackInfo != null) {

                        cacheService.cancelDownload(trackInfo.uri);

                        return true;
                    }
                }

                break;

            }
            // Both plain play actions start the track through playTrackAt.
            case 14: 
            case 15: {

                playTrackAt(track);

                buildEventKey();
                getActivityTitleForAnalytics();
                return true;

            }
            // Pause and stop (group 17) act only when the service plays this playlist and this
            // track is its current one. Auto-play is turned off first.
            case 16: {

                if (audioService != null && playlist != null) {

                    boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                    if (playlistLoaded && playlist.isCurrentIndex(track)) {

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }

                break;
            }
            case 17: {

                if (audioService != null && playlist != null) {

                    boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                    if (playlistLoaded && playlist.isCurrentIndex(track)) {

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }

                break;
            }
            // Rewind: for the service's current track it seeks to 0 and clears the saved progress;
            // for any other track only the cached progress is reset, and only with a cache
            // service. The list is redrawn after either reset.
            case 18: {

                if (audioService != null && playlist != null) {

                    boolean shouldUpdateAdapter = false;

                    boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                    if (playlistLoaded && playlist.isCurrentIndex(track)) {

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(track), 0);
                        }

                        shouldUpdateAdapter = true;
                    } else {

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(track), 0);
                            shouldUpdateAdapter = true;
                        }
                    }

                    if (shouldUpdateAdapter) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            }
            // Deletes the cached file through the service, or by intent to AudioCacheService when
            // no service is connected.
            case 19: {

                if (playlist != null) {

                    AudioItem trackInfo = playlist.getItem(track);
                    if (trackInfo != null) {

                        if (cacheService != null) {
                            cacheService.deleteCached(trackInfo.uri);

                        } else {

                            Intent cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", trackInfo.uri);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }

                break;

            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Request code for the write-settings page, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    /**
     * Managed dialog id for the details dialog; the next one is the progress dialog shown while
     * details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;

    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set in onServiceConnected; binding is asynchronous, so every playback call checks
     * audioService for null.
     */
    private ServiceConnection playbackConnection;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Polls the position every second; it re-posts itself on the seek bar only while the service
     * is playing.
     */
    private Runnable progressRunnable;

    /**
     * True when the track arrays call for expansion by the manager; then onStop saves the playlist
     * and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it.
     */
    private boolean startProgressWhenReady;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;

    /**
     * Toggles the current-time label between visible and invisible to mark a paused track; started
     * on Paused and stopped by showBlinkingTime.
     */
    private BlinkTimer blinkTimer;

    private View trackInfoView;

    /**
     * showingTrackInfo and the trackInfo strings hold the details dialog content so
     * onSaveInstanceState can rebuild it after recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Running details fetch, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewTrackHtml; a match skips the network fetch and
     * shows the details without statistics. It is restored from saved state.
     */
    volatile String lastBadHtml;

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController pendingService;

    /**
     * Playlist shown by this screen; after onServiceConnected adopts the service's matching
     * playlist, both hold the same object.
     */
    private Playlist playlist;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once by
     * refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;

    /**
     * Last text passed to setTrackTitle, compared with the no-track string to tell a real title
     * from the placeholder, and saved across recreation.
     */
    private String statusText;

    /**
     * Set-as request held across the settings page and the permission dialog: the menu type 1 to 3
     * and the track position, both -1 when none is pending.
     */
    private int pendingRequestType;
    private int pendingRequestIndex;

    private PlayerType playerType;

    /**
     * -1 until onCreate resolves it through ColorUtils; used for the fallback share text.
     */
    int defaultColor;
    private int toolbarColor;
    private int activeIconColor;
    private int inactiveIconColor;

    /**
     * serviceStartRequested covers the gap between bindService and the connection callback, so
     * onStart does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;

    /**
     * Enable flags for the context-menu entries; all start true in the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;

    private boolean shareMenuEnabled;
    private Toast toast;
    private boolean blinkState;
    /**
     * Created on the UI thread in the constructor; showTrackInfo and onPrepareDialog post their
     * dialog work through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Shared by all instances, created once in the static initializer and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeChecker;

    /**
     * Builds the service connections, the blink and progress runnables and the default state;
     * views do not exist yet, so the runnables look them up only when they run.
     */
    public Audio306503() {

        this.playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName serviceName, IBinder service) {

                // The cast requires the binder to be this project's ServiceBinder, whose
                // serviceReference yields the service instance.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                refreshPlayerUi();

                if (audioService != null && isPlaylistActive()) {

                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                // Connecting hands the service this playlist when it has none or an empty one, or
                // adopts the service's own object when it already plays a matching playlist, so
                // both share one instance afterwards; either way autoplay on the service is
                // switched off.
                if (playlist != null && audioService != null) {

                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {

                        if (playlist.matches(currentPlaylist)) {

                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

                    // As in refreshPlaylistView, autoplay starts only while the service is
                    // stopped or paused on another playlist.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {

                        if (canStart) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {

                            if (canStart) {
                                playTrackAt(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }

                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName serviceName) {
                serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName serviceName, IBinder service) {

                // Sets the active cache file and preloads this screen's own cache file.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preload("Audio306503_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName serviceName) {
                cacheServiceBound = false;
                pendingService = null;
            }
        };

        this.blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {

                // Each tick flips visibility; blinkState holds the visibility the next tick
                // applies.
                if (currentTimeView != null) {

                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkState = !blinkState;
                }
            }
        });
        this.progressRunnable = new Runnable() {

            @Override
            public final void run() {

                if (audioService != null) {

                    if (seekBar != null) {

                        // getPosition gives -1 when no position is known; the seek bar then
                        // receives -1, which ProgressBar clamps to its minimum, and the label
                        // shows zero.
                        int msecs = audioService.getPosition();
                        if (msecs != -1) {
                            seekBar.setProgress(msecs);
                            setCurrentTimeText(TimeFormatter.format(msecs));
                        } else {
                            seekBar.setProgress(msecs);
                            setCurrentTimeText("0:00");
                        }

                        // Re-posts itself only while playing, so pausing or stopping ends the loop
                        // until refreshPlayerUi starts it again. Example: a playing track at 61000
                        // is shown and polled again 1000 ms later.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

        this.serviceBound = false;
        this.serviceStartRequested = false;

        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;

        // -1 marks the default color as not yet resolved; onCreate replaces it.
        this.defaultColor = -1;
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
        this.playerType = PlayerType.STREAM;

        this.toast = null;

        this.activeIconColor = -536870913;
        this.inactiveIconColor = -536870913;

        this.blinkState = false;
        this.handler = new Handler();

        this.displayRotation = -1;

        this.autoPlayTrack = -1;
    }

    static {

        themeChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Named preference file holding the saved REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {

        return this.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Names a set-as type for error messages. Only RingtoneManager types 1, 2 and 4 are accepted
     * and anything else throws IllegalArgumentException, so callers must pass the mapped type, not
     * the menu group.
     */
    private String getSetAsTypeName(int ringtoneType) {

        int resId = 0;

        switch (ringtoneType) {

            case 1: {

                resId = R.string.ringtone;
                break;
            }
            case 2: {

                resId = R.string.notification_sound;
                break;
            }
            case 4: {

                resId = R.string.alarm_sound;
                break;
            }
            default: {

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service once per start and registers the three local receivers, each
     * guarded so a repeated onStart without onStop does not register twice; onStop reverses all of
     * it. The closing refresh draws the idle state until the connection callback fills in the
     * service.
     */
    @Override
    protected void onStart() {

        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStartRequested) {

            this.serviceStartRequested = true;

            // BIND_AUTO_CREATE creates the service when needed; the START action and player type
            // travel with the bind intent.
            Intent audioServiceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");

            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // localBroadcastManager is set in onCreate, which the lifecycle runs before
                // onStart.
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Redraws the controls from the service: with no service, or another playlist playing, it
     * shows the idle state; otherwise it sets the seek bar range, position, times and title from
     * the current track and starts position polling while playing.
     */
    private void refreshPlayerUi() {

        // Looked up every time because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {

            if (this.audioService == null || !isPlaylistActive()) {

                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showBlinkingTime();

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {

                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {

                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    this.seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no title view is cached
                    // or the title is null or the placeholder, so a title set by a broadcast is
                    // otherwise kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00"; the seek bar maximum above already took the
                    // raw value.
                    int length = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (length != -1) {
                        totalTimeText = TimeFormatter.format(length);
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {

                        // The first poll comes one second later; progressRunnable keeps itself
                        // going while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek: setProgress calls from the receiver and
                        // progressRunnable report fromUser false, so they never loop back into
                        // seekTo. The label follows the drag even when this playlist is not the
                        // active one.
                        if (fromUser) {

                            if (audioService != null) {

                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                Audio306503.this.setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * True when the service holds a playlist matching this screen's; receiver updates, seeking and
     * the pause button all depend on it.
     */
    private boolean isPlaylistActive() {

        boolean result = false;

        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.matches(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, as on devices without
     * a phone radio, reports false.
     */
    private boolean isTelephonyAvailable() {

        boolean available = false;

        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            available = true;
        }

        return available;
    }

    /**
     * Writing system settings needs a special user grant from API 23 on; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The playlist travels through the manager's static slot, set before the SAVE intent is
     * started; the intent itself carries only the file name.
     */
    private void savePlaylist() {

        Intent playlistIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.action.SAVE", null, this, Audio306503_PlaylistManager.class);
        playlistIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306503_playlist.json");

        Audio306503_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistIntent);
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. A playlist holding only the
     * path, origin and saved modes goes into the manager's slot, the EXPAND intent names the
     * arrays and the file to save to afterwards, and the refresh spinner stays until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio306503_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio306503/playlist_788986_688754_306503";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The saved modes and this class name go into the builder.
        builder.className = getClass().getName();

        Audio306503_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306503_track_files);
        expandIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306503_track_titles);
        expandIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306503_track_descriptions);
        expandIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306503_track_types);

        expandIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306503_playlist.json");
        expandIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    @Override
    protected void onPause() {

        // Saves list position and player state on every pause, so they are stored before the
        // activity can be stopped or killed.
        super.onPause();

        savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the first fully visible row (0 when there is none) as listIndex, which
     * refreshPlaylistView scrolls back to, plus the playlist's player state and current index.
     * Nothing is saved before onCreate sets the layout manager, and commit writes synchronously.
     */
    private void savePlaybackState() {

        if (this.layoutManager != null) {

            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {

                    edit.putInt("listIndex", index);
                    if (playlist != null) {

                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Cancels a running details fetch and clears the pending item; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Undoes onStart: saves an expandable playlist not being saved, cancels the cache pass, unbinds and
     * unregisters the receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (this.playlistExpandable && !Audio306503_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags count because a requested bind may not have connected yet.
        if (this.serviceBound || this.serviceStartRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title view and seek bar are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Saves the details dialog state, the pending fetch item, the menu flags and the title text
     * for onCreate to restore; the scroll offset is read from the open dialog at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        // The key must match the one read back in onCreate exactly.
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {

            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED re-runs the expansion and SAVED reloads a file up to one day old; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (this.playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio306503_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view; before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu honours.
     */
    private void showRefreshProgress() {

        boolean delayAction = false;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
        } else {
            delayAction = true;
        }

        this.startProgressWhenReady = delayAction;
    }

    /**
     * Restores the plain refresh item and drops any delayed spinner request.
     */
    private void hideRefreshProgress() {

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Inflates the menu, pins share to the action bar or removes it, and keeps the refresh item
     * only when needRefreshAction is set, replaying a spinner requested earlier. The result comes
     * from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {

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

        if (this.needRefreshAction) {

            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {

                showRefreshProgress();
            }
        } else {

            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewTrackHtml(String html) {

        boolean usingDifferentHtml = false;

        if (html != null && !html.equals(this.lastBadHtml)) {

            usingDifferentHtml = true;
        }

        return usingDifferentHtml;
    }

    /**
     * Receives fetch results and posts to the handler so the dialog work runs on the UI thread: it
     * closes the progress dialog, fills the trackInfo fields and opens the details dialog. With
     * statistics, the title gains the current song after a blank line and a block of status,
     * listener, peak, maximum and bitrate lines follows; with null or ParsedResult.empty() only
     * the title and description are set.
     */
    void showTrackInfo(AudioItem item, ParsedResult remoteStats) {

        // Cleared at once so onSaveInstanceState no longer saves the item as pending.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {

            final AudioItem trackInfo = item;
            final ParsedResult stats = remoteStats;

            this.handler.post(new Runnable() {

                @Override
                public final void run() {

                    Audio306503.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);

                    String shoutcastText = "";

                    // ParsedResult.empty() is compared by reference.
                    if (stats != null && stats != ParsedResult.empty()) {

                        String NL = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // Example: title "Live" and song "Tune" give "Live", two line
                            // separators, then "Tune".
                            Audio306503.this.trackInfoTitle = trackInfo.title + NL + NL + stats.getSongTitle();
                        } else {
                            Audio306503.this.trackInfoTitle = trackInfo.title;
                        }

                        // Any nonzero status counts as online.
                        if (stats.status != 0) {
                            shoutcastText = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastText = getString(R.string.metadata_status_offline);
                        }

                        shoutcastText += NL + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcastText += NL + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcastText += NL + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcastText += NL + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {

                        Audio306503.this.trackInfoTitle = trackInfo.title;
                    }

                    Audio306503.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    Audio306503.this.trackInfoArtist = "";
                    Audio306503.this.trackInfoAlbum = "";
                    Audio306503.this.trackInfoYear = "";
                    Audio306503.this.trackInfoDescription = trackInfo.description;

                    Audio306503.this.trackInfoScrollY = 0;
                    Audio306503.this.showingTrackInfo = true;

                    Audio306503.this.showDialog(DIALOG_TRACK_INFO);

                    Audio306503.this.isNewTrackHtml(trackInfo.uri);
                }
            });
        }
    }

    /**
     * Stops the blink timer and leaves the current time visible.
     */
    private void showBlinkingTime() {

        if (this.blinkTimer != null && this.currentTimeView != null) {

            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a shuffle mode to the local and the service playlist, saves it as PLAYLIST_MODE and
     * toasts modeString when non-empty. When shuffle turns on, the service copy is shuffled only
     * if its order differs from the freshly shuffled local one, so a shared object is not shuffled
     * twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeString) {

        if (this.playlist != null) {

            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                this.playlist.shuffle();
            }
        }

        Playlist loadedPlaylist = null;

        if (this.audioService != null) {

            loadedPlaylist = this.audioService.getPlaylist();
        }

        if (loadedPlaylist != null) {

            loadedPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                if (this.playlist == null || !loadedPlaylist.hasSameOrder(this.playlist)) {

                    loadedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (modeString != null && modeString.length() > 0) {

            showToast(modeString);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on an unknown saved name rather than
     * returning null, so the fallbacks to the playlist, the service and OFF apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {

            String nameString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(nameString);
        }

        if (repeatMode == null) {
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
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf behaviour and fallbacks
     * as getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {

            String nameString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(nameString);
        }

        if (shuffleMode == null) {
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
     * Tints the shuffle button: the active color for SHUFFLE, the inactive color with the plain
     * icon for SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            int color = 0;

            switch (shuffleMode) {

                case SEQUENTIAL: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = Audio306503.this.inactiveIconColor;
                    break;

                }
                case SHUFFLE: {

                    color = this.activeIconColor;
                    break;

                }
                default: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, saves
     * REPEAT_MODE, and toasts modeString when non-empty; the options menu passes null so no toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeString) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeString != null && modeString.length() > 0) {

            showToast(modeString);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain icon otherwise, tinted active for
     * ONE_TRACK and ALL_TRACKS and inactive for OFF. The primary-color filter set for ALL_TRACKS
     * is replaced by the final setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            int color = 0;

            switch (repeatMode) {

                case OFF: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = Audio306503.this.inactiveIconColor;
                    break;

                }
                case ONE_TRACK: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;

                }
                case ALL_TRACKS: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    color = this.activeIconColor;
                    break;

                }
                default: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Derives the active and inactive control colors from the toolbar theme (when color is -1) and tints the controls.
    private void applyThemeColors(int color) {

        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.activeIconColor = color;
            }
        } else {
            this.activeIconColor = color;
        }

        // The inactive color starts equal to the active one and is derived from the toolbar theme
        // when one is set; shuffle and repeat start inactive until their indicators are next
        // updated.
        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeIconColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Routes taps from the control bar: play hands the playlist to the service and starts its
     * current index; pause and stop go to the service; previous and next move the service or, when
     * this playlist is not active, only the local selection; the shuffle and repeat indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {

            if (this.audioService != null) {

                // Play makes this screen's playlist the service's, replacing another screen's
                // playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                buildEventKey();
                getActivityTitleForAnalytics();
            }

        } else {
            if (viewId == R.id.pause) {

                if (this.audioService != null) {

                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {

                if (this.audioService != null) {

                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {

                if (isPlaylistActive()) {

                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {

                    // Without an active playlist, previous and next only move the local current
                    // index and redraw the list; nothing plays.
                    this.playlist.previous();

                    RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {

                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {

                if (isPlaylistActive()) {

                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {

                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {

                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // The toggle starts from the saved mode, not from the playlist's field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                String modeString;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    modeString = getString(R.string.audio_shuffle_is_on);
                } else {

                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    modeString = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(shuffleMode, modeString);

            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                String modeString;

                switch (repeatMode) {

                    case OFF: {

                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        modeString = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {

                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        modeString = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {

                        repeatMode = Playlist.RepeatMode.OFF;
                        modeString = getString(R.string.repeat_is_off);
                        break;
                    }
                    default: {

                        return;
                    }
                }

                setRepeatMode(repeatMode, modeString);
            }
        }
    }

    /**
     * Sets up views and the list, restores saved dialog and menu state, reads a launch-time
     * autoplay index, then gets the playlist either through the manager when expandable or
     * straight from the resource arrays. localBroadcastManager is created first because onStart
     * registers the receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio306503_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {

            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1) {

            this.defaultColor = ColorUtils.getDefaultColor(this);
        }

        boolean loadingRemoteData = false;

        // Restores what onSaveInstanceState wrote; a pending details item means a fetch was under
        // way.
        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                loadingRemoteData = true;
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

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation does not autoplay again.
        if (launchIntent != null && savedInstanceState == null) {

            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        boolean needDelay = false;

        // With the manager idle, an expandable playlist is loaded through it. Otherwise the
        // playlist is built from the resource arrays here and shown at once.
        if (!Audio306503_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306503_track_types, R.array.Audio306503_track_files);
            if (this.playlistExpandable) {

                this.needRefreshAction = true;

                // A restored details dialog or fetch makes the load pass maxAge 0; otherwise
                // 86400000 ms, one day, is passed.
                needDelay = loadingRemoteData || this.showingTrackInfo;
                if (needDelay) {

                    loadPlaylist(0);
                } else {

                    loadPlaylist(86400000L);
                }
            } else {

                // A non-expandable playlist is built synchronously from the four arrays with the
                // saved modes and bound at once, without a manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio306503/playlist_788986_688754_306503";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio306503_track_files, R.array.Audio306503_track_titles, R.array.Audio306503_track_descriptions, R.array.Audio306503_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {

            // While the manager is busy, the flags are recomputed only on a fresh launch because
            // saved state already restored them, and the spinner shows if it is expanding; the
            // manager's broadcast then delivers the playlist.
            if (savedInstanceState == null) {

                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306503_track_types, R.array.Audio306503_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio306503_PlaylistManager.isExpanding(this)) {

                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady later applies the
        // icon color it receives.
        int color = -1;

        applyThemeColors(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio306503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the two managed dialogs once; their contents are filled each time in
     * onPrepareDialog. Closing the details dialog by OK or back clears showingTrackInfo, and
     * cancelling the progress dialog cancels a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO: {

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {

                        Audio306503.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        Audio306503.this.showingTrackInfo = false;
                    }

                }).create();
                break;
            }

            case DIALOG_FETCHING_TRACK_INFO: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio306503.this.trackInfoTask != null) {
                            Audio306503.this.trackInfoTask.cancel(true);
                            Audio306503.this.trackInfoTask = null;
                            Audio306503.this.pendingTrackInfoItem = null;

                            Audio306503.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }

                });

                dialog = progressDialog;
                break;
            }

            default: {

                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the details dialog, fills each section from the trackInfo fields and hides heading,
     * divider and text of an empty section. For the progress dialog, starts the fetch for
     * pendingTrackInfoItem: a network query for a live stream with a new URI, otherwise an asset
     * or file metadata reader; results come back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titlePlain = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titlePlain != null) {

                    String title = this.trackInfoTitle;
                    // A null or empty title shows a fixed no-title string.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titlePlain.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setText(this.trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setVisibility(View.GONE);
                    }
                }

                View albumTitleHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumTitleLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {

                    if (albumTitleHeading != null) {
                        albumTitleHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleLine != null) {
                        albumTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setText(this.trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (albumTitleHeading != null) {
                        albumTitleHeading.setVisibility(View.GONE);
                    }
                    if (albumTitleLine != null) {
                        albumTitleLine.setVisibility(View.GONE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView trackYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackYear != null) {
                        trackYear.setText(this.trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackYear != null) {
                        trackYear.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // Posted so it runs after layout, restoring the offset saved in
                            // onSaveInstanceState; the offset is restored only when there is a
                            // description.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio306503.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {

            final AudioItem trackInfo = this.pendingTrackInfoItem;

            if (trackInfo != null) {

                boolean isNetworkStream = false;

                isNetworkStream = trackInfo.type.isLiveStream();
                // A live stream whose URI equals lastBadHtml skips the network and shows the
                // dialog without statistics.
                if (isNetworkStream) {

                    String html = trackInfo.uri;
                    if (isNewTrackHtml(html)) {

                        this.pendingTrackInfoItem = trackInfo;

                        // The callback gets this activity and the item; the stream URI is the
                        // task's only argument.
                        this.trackInfoTask = new LiveStreamInfoTask(new Audio306503RemoteInfoCallback(this, trackInfo));
                        this.trackInfoTask.execute(new String[]{html});
                    } else {

                        showTrackInfo(trackInfo, ParsedResult.empty());
                    }
                } else {

                    this.pendingTrackInfoItem = trackInfo;

                    MetadataTask.MetadataCallback trackInfoHandler = new MetadataTask.MetadataCallback() {

                        @Override
                        public final void metadataTaskResults(MetadataResult stats) {
                            showTrackInfo(trackInfo, stats.getParsedResult());
                        }
                    };

                    if (trackInfo.isAsset()) {
                        this.trackInfoTask = new AssetMetadataTask(trackInfoHandler);
                        try {
                            String path = trackInfo.uri;
                            // Asset paths are relative to the playlist folder, or to the fixed
                            // asset folder when there is no playlist; a null or empty folder
                            // leaves the path as it is. Example: folder "F" and uri "t.mp3" open
                            // "F/t.mp3".
                            String assetDir = this.playlist != null ? this.playlist.folder : "Audio306503/playlist_788986_688754_306503";
                            if (assetDir != null && !"".equals(assetDir)) {
                                path = assetDir + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            this.trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                final AudioItem finalTrackInfo = trackInfo;
                                this.handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        Audio306503.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                        Audio306503.this.showTrackInfo(finalTrackInfo, null);
                                    }
                                });
                            }
                        }
                    } else {
                        this.trackInfoTask = new FileMetadataTask(trackInfoHandler);
                        this.trackInfoTask.execute(new String[]{trackInfo.uri});
                    }
                }
            } else {

                // With no pending item, the progress dialog is simply closed.
                if (this.handler != null) {

                    this.handler.post(new Runnable() {

                        @Override
                        public final void run() {

                            Audio306503.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reuses one Toast so quick mode changes replace the shown text instead of queueing new
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {

                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Colors the control bar like the toolbar when a background color is given (-1 means none) and
     * recolors the icons with the given icon color, or from the theme when that is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {

        if (backgroundColor != -1) {

            this.toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * Plays a list position: makes it current in the local playlist, hands the playlist to the
     * service with autoplay off, and sends PLAY with the index. Nothing is sent when the adapter
     * has no item there or the service is not connected; if not yet bound, the start intent is
     * also used to bind, otherwise the UI refreshes at once.
     */
    private void playTrackAt(int itemPosition) {

        if (this.playlist != null) {

            this.playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;

        if (recyclerAdapter != null) {

            item = (AudioItem) recyclerAdapter.getItem(itemPosition);
        }

        if (item != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, Audio306503.this, this.audioService.getClass());
            startIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", itemPosition);
            startService(startIntent);
            // Clearing the cached title view makes refreshPlayerUi take the service's now-playing
            // text for the new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {

                this.serviceStartRequested = true;
                bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {

                refreshPlayerUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the placeholder checks and
     * the saved state follow the last text set.
     */
    private void setTrackTitle(String title) {

        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {

        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {

            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {

        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {

            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Checks that the item can become a system sound, then hands it to SetRingtoneService; each
     * failure shows a long toast. It needs mounted external storage, a playlist, a valid index and
     * a non-live track, plus a phone radio for ringtones. typeOfRingtone must be 1, 2 or 4, since
     * the error texts go through getSetAsTypeName.
     */
    private void setTrackAs(int itemPosition, int typeOfRingtone) {

        boolean startOperation = false;
        String error = null;
        AudioItem soundItem = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (this.playlist != null) {

                if (this.playlist.isValidIndex(itemPosition)) {
                    soundItem = this.playlist.getItem(itemPosition);
                }

                if (soundItem != null) {

                    boolean isNetworkStream = soundItem.type.isLiveStream();
                    if (isNetworkStream) {

                        error = getString(R.string.unable_to_set_live_stream, getSetAsTypeName(typeOfRingtone));
                    } else if (!isTelephonyAvailable() && typeOfRingtone == RingtoneManager.TYPE_RINGTONE) {

                        error = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        startOperation = true;
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                error = getString(R.string.error_no_playlist);
            }
        } else {

            error = getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(typeOfRingtone));
        }

        if (startOperation) {

            String folder = this.playlist.folder;

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", soundItem);
            setRingtoneIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", folder);
            setRingtoneIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", typeOfRingtone);
            startService(setRingtoneIntent);

        } else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows pause instead of play only when playing is true and this playlist is the service's;
     * every other case shows play, so another screen's playback never shows pause here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        final boolean hideStartButton = playing && this.isPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (hideStartButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (hideStartButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one click handler, which switches on the button id; the cancel handler
     * covers back or tapping outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickHandler, DialogInterface.OnCancelListener cancelHandler) {

        final Context context = this;

        new android.support.v7.app.AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickHandler)
                .setNegativeButton(android.R.string.cancel, buttonClickHandler).setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Stores the pending request and, on OK, opens the system write-settings page for this app's
     * package; onActivityResult picks the flow up again with REQUEST_CODE_SETTINGS.
     */
    private void requestWriteSettings(int ringtoneType, int position) {

        this.pendingRequestType = ringtoneType;
        this.pendingRequestIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {

                        switch (button) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
                                break;

                            }
                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            }
                            default: {

                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * After the settings page, a granted permission continues to the storage step with the stored
     * request and a refusal clears it; the result code is not used because canWriteSettings is
     * checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_SETTINGS) {

            if (canWriteSettings()) {

                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    ensureStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {

                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the menu types from ensureStoragePermission; a grant runs setTrackAs with
     * the mapped type (1, 2 or 4) and the stored position. The pending request is cleared in every
     * case, including a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(this.pendingRequestIndex, 1);
                }
                break;

            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(this.pendingRequestIndex, 2);
                }
                break;

            }
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(this.pendingRequestIndex, 4);
                }
                break;

            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Checks the submenu items matching the saved shuffle and repeat modes each time the menu
     * opens; any shuffle mode other than SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {

            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                int shuffleId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {

            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case ONE_TRACK: {

                        repeatId = R.id.repeat_mode_single;
                        break;

                    }
                    case ALL_TRACKS: {

                        repeatId = R.id.repeat_mode_all;
                        break;

                    }
                    default: {
                    }
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; repeat items count as handled only with a playlist, and shuffle
     * items are applied but still fall through to the superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;

        switch (menuItem.getItemId()) {

            case R.id.stop: {

                if (this.audioService != null) {

                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            }
            case R.id.goto_current_track: {

                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            }
            case R.id.repeat_mode_off: {

                if (this.playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            }
            case R.id.repeat_mode_all: {

                if (this.playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            }
            case R.id.repeat_mode_single: {

                if (this.playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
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
            case R.id.refresh: {

                // Refresh saves the list position first, then rebuilds the playlist through the
                // manager.
                savePlaybackState();

                expandPlaylist();

                buildEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            }
            case R.id.share: {

                String nowPlaying = "";

                // Share text comes from the playlist's current item when the service has no track,
                // or from the service's now-playing text plus a shareable URI; when neither yields
                // text, a default line built from ColorUtils.getDisplayName is used.
                if (this.audioService == null || !this.audioService.hasTrack()) {

                    if (this.playlist != null) {

                        int index = this.playlist.getCurrentIndex();
                        if (index != -1) {

                            AudioItem trackDetails = this.playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(trackDetails);
                        }
                    }
                } else {

                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getDisplayName(this, this.defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            }
            default: {
            }
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }

        return false;
    }
}
