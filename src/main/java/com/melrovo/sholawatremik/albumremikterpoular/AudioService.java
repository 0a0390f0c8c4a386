package com.melrovo.sholawatremik.albumremikterpoular;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer. The album screens bind to it (onBind returns a
 * ServiceBinder) and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT with startService, so playback
 * outlives their binding. It reports its state, seek position, now-playing text, track changes and
 * errors as local broadcasts. The current index and player state are kept in the shared Playlist,
 * which the screens read, before each broadcast goes out.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The constant names are stored in the screens' "playerState" preference: keep them. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The running instance, for the playlist managers' static hooks. Set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The track a pending start begins at: a PLAY for a playlist the service does not hold waits
     * for the playlist to load. Handing a playlist over resets it to 0 and turns auto-play off.
     */
    public int startIndex;
    private boolean autoPlay;
    /** The id of the playlist a pending start waits for. */
    private String autoPlayPlaylistId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /** True once the player is prepared; position and duration are known only then. */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private int playerType;
    /** The repeat mode while no playlist is held; a held playlist carries its own. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Called by a playlist manager on its worker thread after a fresh load. A start waiting for
     * this playlist takes it over and begins at startIndex.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.autoPlayPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the expanded playlist. Nothing changes here: the screen
     * hands the expanded playlist over with setPlaylist, carrying the current track over, and the
     * service plays on until then.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Binding only hands the service over; the binding intent's action is not acted on. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY resumes a paused track when it names that track or none (-1), and otherwise starts the
     * track at TRACK_INDEX. A PLAY that names another playlist (the cache service's autoplay after
     * a download) first sends PLAYLIST_LOAD_INTENT; onPlaylistLoaded then starts it.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlayPlaylistId = playlistId;
            startIndex = index;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        if (state == PlaybackState.Paused && playlist != null && (index == -1 || index == playlist.getCurrentIndex())) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        play(index);
    }

    /**
     * Starts the track at index, or the first one when index is not valid (the Play button sends
     * -1 for a list with no current track). Asset tracks are opened under the playlist's folder;
     * any other track is read from its uri.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        Intent textIntent = newBroadcast("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** A track still preparing is paused too: it stays paused once it is prepared. */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE", getString(R.string.error_could_not_get_selected_item));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE", newState.name());
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The playlist picks the next track by its repeat and shuffle modes; at the end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only hands the list over; playback is started by a PLAY intent. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return prepared;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = newBroadcast("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The plain title of the current track (its uri when it has none). */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.melrovo.sholawatremik.albumremikterpoular.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.melrovo.sholawatremik.albumremikterpoular.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.melrovo.sholawatremik.albumremikterpoular.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.melrovo.sholawatremik.albumremikterpoular.audio.action.NEXT";
    }
}
