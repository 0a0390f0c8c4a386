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
import java.lang.ref.WeakReference;

public class Audio306516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" parent
     * can be reached from this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the shown title may be replaced, and
     * onSaveInstanceState stores it as "StatusText" so a recreated screen shows the same text
     * before the service reconnects.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every control
     * checks it for null first, so a tap made before the binding completes does nothing.
     */
    private AudioService audioService;
    private Audio306516.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Reference filled by cacheConnection; the cache branches of onContextItemSelected use it
     * directly when present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private Audio306516.SetRingtoneReceiver ringtoneReceiver;
    private Audio306516.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; its doInBackground reads this activity's playlist and
     * services.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; reset to 0 for each new result and restored after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. Filled either by showTrackInfo (stream path and failure
     * paths) or by LocalInfoCallback (file tags), read in onPrepareDialog, where an empty value
     * hides that section, and carried through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3) so
     * onPrepareDialog knows what to load; it is cleared when results arrive or the fetch is
     * cancelled, and parcelled on save so a recreated activity starts the fetch again with a fresh
     * playlist load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose statistics could not be parsed; isNewTrackInfoHtml
     * compares against it so asking again for that stream goes straight to the title-only dialog
     * without a network request. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must be expanded by the playlist manager. In that case the
     * playlist arrives later by broadcast, onRestart reloads or re-expands it, and onStop saves it
     * to the JSON file.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was wanted while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the spinner when this is true. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it, and it is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it. A true value
     * restored in onCreate makes the playlist load ignore the saved file's age (max age 0).
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate replaces it with ColorUtils.getDefaultColor, and both
     * share paths pass it to ColorUtils.getDisplayName when the share text would otherwise be
     * empty.
     */
    int accentColor = -1;
    /**
     * Set-as-sound request parked across the permission dialog, the system settings screen and the
     * permission result. -1 means none; the negative button, cancel, a denied settings result and
     * onRequestPermissionsResult all reset both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint applied to active controls and the dimmer color used for inactive shuffle and repeat
     * indicators; applyThemeColors replaces both initial values.
     */
    private int tintColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService has been called, before the connection arrives, so onStart does
     * not bind a second time while a connection is pending; onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean serviceStarted = false;
    /**
     * Switches for the ringtone, notification, alarm and share context menu entries and for the
     * share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current-time text; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * its posted runnables touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none. Whichever of onServiceConnected and refreshPlaylistAdapter first has both a playlist
     * and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService: stores the service, syncs the control bar, reconciles the
     * playlist between screen and service and then runs any auto-play request.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Audio306516.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            Audio306516.this.serviceBound = true;
            // The control bar can query the service from this point; a service already paused on
            // this screen's playlist also restarts the blinking time.
            Audio306516.this.updateNowPlayingUi();
            if (Audio306516.this.audioService != null && Audio306516.this.isPlaylistPlaying()
                    && Audio306516.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio306516.this.startTitleBlink();
            }

            // Playlist reconciliation needs both sides; with a fixed playlist this is already set,
            // while an expandable one may still be loading and is handled later by
            // PlaylistManagerReceiver.
            if (Audio306516.this.playlist != null && Audio306516.this.audioService != null) {
                Playlist currentPlaylist = Audio306516.this.audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the service already holds an equivalent list, the screen adopts the
                    // service's own object so both share one current index and shuffle order; a
                    // non-empty list that does not match is left in the service, and the screen
                    // then shows itself as not playing.
                    if (Audio306516.this.playlist.matches(currentPlaylist)) {
                        Audio306516.this.playlist = currentPlaylist;
                        Audio306516.this.audioService.startIndex = 0;
                        Audio306516.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio306516.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's list
                    // without starting playback.
                    Audio306516.this.audioService.setPlaylist(Audio306516.this.playlist);
                    Audio306516.this.audioService.startIndex = 0;
                    Audio306516.this.audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack index from the launching intent takes priority over
                // pendingAutoPlay. Both are cleared after use, so a later rebind does not start
                // playback a second time.
                // Playback starts only while the service is stopped or paused on another playlist.
                boolean canStart = Audio306516.this.audioService.isStopped() || Audio306516.this.audioService.isPaused() && !Audio306516.this.playlist.matches(Audio306516.this.audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped,
                // playTrackAt(3) runs; if the service is already playing this list, nothing starts
                // but the request is still dropped.
                if (Audio306516.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        Audio306516.this.playTrackAt(Audio306516.this.autoPlayTrack);
                    }
                    Audio306516.this.autoPlayTrack = -1;
                    Audio306516.this.pendingAutoPlay = false;
                } else if (Audio306516.this.pendingAutoPlay) {
                    if (canStart) {
                        Audio306516.this.playTrackAt(0);
                    }
                    Audio306516.this.pendingAutoPlay = false;
                }
            }

            // Redraws the shuffle and repeat icons from the saved preferences whichever branch ran
            // above, including when no playlist exists yet.
            Audio306516.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy, so later calls still go to that object.
            Audio306516.this.serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connect it stores the service and passes the two
     * cache file names to setActiveFile and preload.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Audio306516.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            Audio306516.this.cacheServiceBound = true;
            Audio306516.this.audioCacheService.setActiveFile("audio_cache.dat");
            Audio306516.this.audioCacheService.preload("Audio306516_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio306516.this.cacheServiceBound = false;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Without the time view the tick does nothing and blinkVisible stays as it was. The
            // text alternates VISIBLE and INVISIBLE; stopTitleBlink forces VISIBLE afterwards,
            // since a tick may have left it hidden.
            if (Audio306516.this.currentTimeText != null) {
                if (Audio306516.this.blinkVisible) {
                    Audio306516.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio306516.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio306516.this.blinkVisible = !Audio306516.this.blinkVisible;
            }
        }
    });

    /**
     * Progress loop: reads the position once per run and reposts itself a second later only while
     * the service is playing, so the loop ends by itself on pause or stop and updateNowPlayingUi
     * starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio306516.this.audioService != null) {
                // onStop nulls seekBar, so a run that arrives after the screen stopped returns
                // here without reposting.
                if (Audio306516.this.seekBar == null) {
                    return;
                }

                int curTime = Audio306516.this.audioService.getPosition();
                // -1 is the service's no-position value; the bar receives it as given, where
                // ProgressBar clamps it to its minimum, while the text shows 0:00.
                if (curTime != -1) {
                    Audio306516.this.seekBar.setProgress(curTime);
                    Audio306516.this.setCurrentTimeText(TimeFormatter.format(curTime));
                } else {
                    Audio306516.this.seekBar.setProgress(curTime);
                    Audio306516.this.setCurrentTimeText("0:00");
                }

                if (Audio306516.this.audioService.isPlaying()) {
                    Audio306516.this.seekBar.postDelayed(Audio306516.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Builds the text shared for one item, wrapped in the listening_to string. A title gets a
     * bracketed list of whichever of album, artist and year are non-empty, then the uri when the
     * item has a shareable one; an untitled item uses its uri alone, and a null item or one with
     * neither leaves the inner text empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators go only between present parts. Example: title "Song", no album,
                // artist "Band", year "1999" gives "Song (Band, 1999)"; with only a year it gives
                // "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // With a shareable uri the text becomes title then space then uri, for example
                // "Song (Band, 1999) " followed by the uri.
                track = title;
                if (item.hasShareableUri()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        uri = title + " " + uri;
                    }

                    track = uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{track});
    }

    /**
     * Last permission step before setting a sound. With storage write permission already held it
     * starts the job at once; otherwise it asks for it, first showing the rationale dialog when
     * the platform says one is due, and onRequestPermissionsResult finishes from the parked
     * fields. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names
     * ringtone, notification and alarm.
     */
    private void requestSetAsSound(int reqCode, int itemIndex) {
        this.pendingRequestCode = reqCode;
        this.pendingItemIndex = itemIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other value means it must be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String reqTypeName = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(reqTypeName, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons of the rationale dialog and tells
                        // them apart by which.
                        switch (which) {
                            // -1 is the positive button: ask the system, reusing the parked
                            // request code so the result lands in the matching case of
                            // onRequestPermissionsResult. -2 is the negative button, which drops
                            // the request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio306516.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio306516.this.pendingRequestCode);
                                break;
                            case -2:
                                Audio306516.this.pendingRequestCode = -1;
                                Audio306516.this.pendingItemIndex = -1;
                                break;
                            default:
                                Audio306516.this.pendingRequestCode = -1;
                                Audio306516.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio306516.this.pendingRequestCode = -1;
                        Audio306516.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is due, so the request goes straight to the system with reqCode as
                // its request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, reqCode);
            }

        } else {
            // Permission already granted. Example: reqCode 3 (alarm) calls
            // startSetSound(itemIndex, 4); an unknown code does nothing but is still cleared
            // below.
            switch (reqCode) {
                case 1:
                    this.startSetSound(itemIndex, 1);
                    break;
                case 2:
                    this.startSetSound(itemIndex, 2);
                    break;
                case 3:
                    this.startSetSound(itemIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the list,
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.action.LOAD", null, this, Audio306516_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306516_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * stats is compared by reference with ParsedResult.empty(). Null or that instance produces
     * the title alone and an empty stream section. Otherwise any status other than 0 reads as
     * online, and the station name goes below the title after a blank line.
     */
    private void showTrackInfo(AudioItem item, ParsedResult stats) {
        boolean isOnline;
        String extra;
        // Reference comparison: only the exact instance returned by ParsedResult.empty() counts as
        // no statistics.
        if (stats != null && stats != ParsedResult.empty()) {
            isOnline = stats.status != 0;
            // The platform line separator is used twice to leave a blank line between the track
            // title and the stream's current song title.
            String lineEnd = System.getProperty("line.separator");
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + stats.getSongTitle() : item.title;
            // Stream section, one line each: status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, all taken as ints from stats.
            extra = this.getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + lineEnd + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) + lineEnd + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) + lineEnd + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            extra = "";
        }

        this.trackInfoShoutcast = extra;
        // Artist, album and year are always blank on this path, so onPrepareDialog hides those
        // sections; the description comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch and shows its result. Task and pending item are cleared at once, so
     * onSaveInstanceState no longer sees a fetch in progress, then the dialog swap runs later on
     * the handler's thread.
     */
    private void postTrackInfo(final AudioItem item, final ParsedResult stats) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog takes the progress dialog out of the managed set, so a later
                    // recreation does not restore it, before dialog 2 is shown with the new text.
                    Audio306516.this.removeDialog(3);
                    Audio306516.this.showTrackInfo(item, stats);
                    Audio306516.this.trackInfoScrollY = 0;
                    Audio306516.this.showingTrackInfo = true;
                    Audio306516.this.showDialog(2);
                    Audio306516.this.isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive indicator color, SHUFFLE keeps the
     * current icon and tints it with the active color, and any other mode falls back to the
     * inactive look. A missing indicator view makes the call a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.tintColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's list, stores it under
     * PLAYLIST_MODE and shows the optional toast. Turning shuffle on reshuffles the local list
     * first, then the service list unless it already has the same order as the local one, so a
     * list object shared by both is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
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

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Without a local playlist the order comparison is skipped and the service list is
            // always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // Stored by enum name; getSavedPlaylistMode reads it back with valueOf, so
                // renaming a constant makes saved values unreadable. commit writes synchronously
                // before the toast.
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint; the color filter set at the end replaces
     * any filter set inside a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode through the service's setter and to the local list, redraws the icon,
     * stores it under REPEAT_MODE and shows the optional toast. The preference, not the playlist,
     * is what later toggles and menus read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share onClickListener, which distinguishes them by which (-1 positive, -2
     * negative); dismissing with back goes to onCancelListener instead, so all three paths must be
     * handled by the caller.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when show is true and the service
     * holds this screen's playlist. Views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a cache service, a non-empty name and an existing file at the path the
     * service resolves for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream whose statistics failed;
     * onPrepareDialog uses it to skip a second request for that stream.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First permission step, used when canWriteSettings is false (API 23 and later). It explains
     * the need, then on OK opens the system write-settings screen for this package with request
     * code 50, where onActivityResult picks the parked request up again.
     */
    private void requestWriteSettingsPermission(int reqCode, int itemIndex) {
        this.pendingRequestCode = reqCode;
        this.pendingItemIndex = itemIndex;
        String alertMessage = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(alertMessage, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
                        Audio306516.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                        Audio306516.this.pendingRequestCode = -1;
                        Audio306516.this.pendingItemIndex = -1;
                        break;
                    default:
                        Audio306516.this.pendingRequestCode = -1;
                        Audio306516.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio306516.this.pendingRequestCode = -1;
                Audio306516.this.pendingItemIndex = -1;
            }
        });
    }

    // Keeps the service's current track when a reloaded playlist replaces the active one.
    private void applyPlaylist(Playlist newPlaylist) {
        // No service or no new list: nothing happens, not even the handover.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list is the very object this screen used, it keeps its
                // position; otherwise the position is carried over only if the lists match, and a
                // non-matching service list makes the method return without handing over.
                if (!currentPlaylist.isSameObject(this.playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service plays the item at index 5 of its list; after a reload
                    // that item sits at 7 in newPlaylist. Index 5 is kept only if it still names
                    // the service's current item, else the item is searched by identity, then by
                    // uri, and 7 is set.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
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

                    // An index not found (-1) or out of range leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this class is followed by startIndex = 0; keep the two
            // together when adding another handover.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing behind it; null or empty messages are ignored.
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

    private void applyThemeColors(int tintColor) {
        // -1 means no explicit tint: the primary text color of the toolbar theme is used, if the
        // theme attribute resolves.
        if (tintColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
            }
        } else {
            this.tintColor = tintColor;
        }

        // The indicator color starts equal to the tint and becomes the theme's inactive variant of
        // it when a toolbar theme exists. Shuffle and repeat indicators below get this color
        // whatever their current mode.
        this.indicatorColor = this.tintColor;
        int toolbarThemeAttr1 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr1 != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr1), this.tintColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.tintColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.tintColor);
        }

    }

    /**
     * Checks and hands one item to SetRingtoneService: it needs mounted external storage, a
     * playlist and a valid index. Live streams are refused for every type, and a ringtone (type 1)
     * is refused when isGsmPhone reports no telephony. The item, the playlist's folder and the
     * type travel as extras; every refusal is shown as a long toast.
     */
    private void startSetSound(int itemIndex, int type) {
        String extStoreState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as removed or
        // read-only, is refused.
        if ("mounted".equals(extStoreState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)});
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!this.isGsmPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)});
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    /**
     * Starts playback of one row: marks it current locally, hands this playlist to the service and
     * sends the play action with TRACK_INDEX. The adapter lookup only confirms the row exists;
     * without it or without a service nothing is sent, though the local index has already moved.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes updateNowPlayingUi treat the title as unset and
            // reload it from the service.
            this.trackTitleText = null;
            // Not yet connected: bind with the same play intent so onServiceConnected refreshes
            // the control bar once the service is available.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    /**
     * Accepts only sound types 1, 2 and 4 and throws IllegalArgumentException for anything else,
     * so callers must convert request code 3 to type 4 before calling.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the text in statusText first, so the state survives even if the title view has not
     * been found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * as JSON. The template list (asset folder, origin, saved modes, owning class) is placed in
     * the manager's static current-playlist slot before the service starts; the intent carries
     * only resource ids, the file name and the save flag. PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio306516_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio306516/playlist_788986_688754_306516";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = this.getSavedPlaylistMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.className = this.getClass().getName();
        Audio306516_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306516_track_files);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306516_track_titles);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306516_track_descriptions);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306516_track_types);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306516_playlist.json");
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls to the
     * row saved by savePlaybackState (0 if none), then, with a bound service, runs any auto-play
     * request.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio306516));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // Autoplay starts only when the service is stopped, or is paused on other
                // content. The request is consumed even when playback is not started, so it never
                // fires later.
                if (this.autoPlayTrack >= 0) {
                    // Example: AutoPlayTrack 2 with the service paused on another playlist calls
                    // playTrackAt(2); paused on this same list, nothing starts.
                    boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.pendingAutoPlay) {
                        return;
                    }

                    boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                        this.playTrackAt(0);
                    }
                }

                this.pendingAutoPlay = false;
            }

        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from
     * getPreferences(0), which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode value = null;
        if (prefs != null) {
            // Unset keys default to OFF; a stored text that is not a constant name makes valueOf
            // throw IllegalArgumentException.
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                value = this.audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode value = null;
        if (prefs != null) {
            // Unset keys default to SEQUENTIAL; as with repeat mode, an unknown stored name makes
            // valueOf throw.
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                value = this.audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's private preferences. Called from onPause and before a manual refresh;
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The layout manager returns -1 (NO_POSITION) when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True when the service holds a playlist that matches this screen's, in any playback state;
     * controls use it to decide whether service commands refer to this list.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions grant the permission at
     * install, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without telephony; GSM, CDMA and SIP types all
     * count as phones, and a missing TelephonyManager does too.
     */
    private boolean isGsmPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Replaces the refresh item with the spinning action view; if the menu has not been built yet,
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Always clears refreshSpinning, so a spinner requested before the menu existed is also
     * dropped.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshSpinning = false;
    }

    /**
     * Re-syncs the whole control bar with the service. If the service holds this list, the bar is
     * enabled, its max set to the track duration, position and times filled and the progress loop
     * started while playing; otherwise everything resets to 0:00 with the no_track title and the
     * blink stops. The seek bar is looked up again on every call because onStop clears it.
     */
    private void updateNowPlayingUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service only when nothing meaningful is shown yet,
                    // so a title set by NOW_PLAYING_TEXT_CHANGED or an error message is kept.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String curTime;
                    int position = this.audioService.getPosition();
                    // Example: position 83000 ms is formatted by TimeFormatter for the
                    // current-time text; -1 puts the bar at 0 and shows 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        curTime = "0:00";
                    }

                    this.setCurrentTimeText(curTime);
                    int durationMsecs = this.audioService.getDuration();
                    this.setTotalTimeText(durationMsecs != -1 ? TimeFormatter.format(durationMsecs) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this list; the time text
                // follows the thumb in either case. The listener is replaced on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio306516.this.audioService != null) {
                            if (Audio306516.this.isPlaylistPlaying()) {
                                Audio306516.this.audioService.seekTo(progress);
                            }

                            Audio306516.this.setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // The rows are redrawn so any row still marked as playing updates.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Places this playlist in the manager's static slot and asks it to save to the JSON file.
     * onStop calls it for expandable playlists unless the manager is already saving or expanding,
     * and a completed load calls it too.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.action.SAVE", null, this, Audio306516_PlaylistManager.class);
        intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME", "Audio306516_playlist.json");
        Audio306516_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTitleBlink() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. After stopping, the text is forced
     * visible because the last tick may have hidden it.
     */
    private void stopTitleBlink() {
        if (this.progressBlinker != null && this.currentTimeText != null) {
            this.progressBlinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Icons follow the saved preferences, not the mode fields of the playlist objects.
     */
    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getSavedPlaylistMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    /**
     * Row taps play that row; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            Audio306516.getEventPrefix();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a row's context menu. Each entry carries its action in the group id and the row
     * position in the item id, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. Invalid positions add nothing, and a missing item gets
     * the generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the refusal in
            // startSetSound.
            if (this.ringtoneEnabled && this.isGsmPhone()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio306516_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // The string names the parent the checker looks for.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is parked, it continues with the storage
     * permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestSetAsSound(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the service and starts at its current index, 0 without a
            // playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio306516.getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // With the service on this list, previous and next go to the service; otherwise
                // only the local current index moves and the rows redraw, and nothing starts
                // playing.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the playlist
                // field.
                if (this.getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = this.getSavedRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (currentMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the row position as item id;
     * item id -1 goes to the superclass. Groups that break out of the switch without acting still
     * report the item as handled at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 set ringtone, notification and alarm sounds: write-settings
                    // permission first if missing, then the storage permission step; both parts
                    // keep the same request code.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsSound(1, menuItemId);
                            } else {
                                this.requestWriteSettingsPermission(1, menuItemId);
                            }

                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsSound(2, menuItemId);
                            } else {
                                this.requestWriteSettingsPermission(2, menuItemId);
                            }

                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsSound(3, menuItemId);
                            } else {
                                this.requestWriteSettingsPermission(3, menuItemId);
                            }

                            return true;
                        }
                        break;
                    // Share builds the same text as the track share, falling back to listening_to
                    // with the accent color's display name when that text is empty.
                    case 4:
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(menuItemId);
                                if (selected != null) {
                                    String text = this.getNowPlayingText(selected);
                                    String textToShare = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ColorUtils.getDisplayName(this, this.accentColor)}) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", textToShare);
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
                    // Group 11 downloads a downloadable, non-stream track and plays it afterwards
                    // through a PendingIntent for the play action that names the track index,
                    // playlist id, manager prefix and title.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(menuItemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // The play intent gets a fresh request code from RequestCodes so
                                // this PendingIntent is not merged with one created earlier for
                                // another track.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", menuItemId);
                                playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX", Audio306516_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", title);
                                }

                                // The play intent also carries a second PendingIntent that reloads
                                // the saved playlist file, under a request code of its own.
                                Intent loadIntent = Audio306516_PlaylistManager.buildLoadIntent(this, "Audio306516_playlist.json");
                                playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent carries the same auto-play
                                    // PendingIntent to AudioCacheService.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }

                                    Audio306516.getEventPrefix();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }

                                // No PendingIntent was obtained, so only an error toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Group 12 downloads without playing, either directly or through a DOWNLOAD
                    // intent with AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(menuItemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(selected.uri);
                                    return true;
                                }

                                Intent downloadIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Group 13 cancels a download and needs the bound cache service; without it,
                    // the item falls through as handled.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(menuItemId);
                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row, the same as a tap.
                    case 14:
                    case 15:
                        this.playTrackAt(menuItemId);
                        Audio306516.getEventPrefix();
                        this.getActivityTitleForAnalytics();
                        return true;
                    // Groups 16 and 17 pause or stop, but only when the row is the current track
                    // of the list the service holds.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    // Group 18 restarts a track: for the service's current track it seeks to 0 and
                    // also resets the cached progress; for other rows only the cached progress is
                    // reset, which needs the cache service.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(menuItemId), 0);
                                }

                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(menuItemId), 0);
                                changed = true;
                            }

                            // Returns here only when an adapter exists to redraw; otherwise the
                            // final return still reports the item as handled.
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Group 19 removes a cached copy, directly or through a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(menuItemId);
                            if (selected != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(selected.uri);
                                    return true;
                                }

                                Intent deleteIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Group 6, track info: the item is parked and dialog 3 is shown; onPrepareDialog
                // then starts the fetch.
                AudioItem selected = this.playlist.getItem(menuItemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.gettingTrackInfoItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the controls, restores dialog and menu state, reads an auto-play request, then obtains
     * the playlist. Expandable lists are loaded asynchronously through the manager unless a load
     * or expansion is already running, while fixed lists are built from resources and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio306516_activity_title);
        // The control bar is a ViewStub inflated with the music_controls layout; if nothing is
        // inflated, the stub is hidden.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id its layout gives it.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required: later code calls recyclerView methods without null checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the old instance was destroyed marks this start as
            // restoring track info.
            restoringTrackInfo = this.gettingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh start, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // While the manager is already loading or expanding, for example for a recreated activity,
        // this instance waits for its broadcast instead of sending another request.
        if (!Audio306516_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306516_track_types, R.array.Audio306516_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours: a saved file older than that is not accepted.
                // Track-info state shown or being restored lowers the limit to 0.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Fixed playlist: built synchronously from the four track arrays with the saved
                // modes, then shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio306516/playlist_788986_688754_306516";
                builder = builder.fromResources(this, R.array.Audio306516_track_files, R.array.Audio306516_track_titles, R.array.Audio306516_track_descriptions, R.array.Audio306516_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = this.getSavedPlaylistMode();
                builder.repeatMode = this.getSavedRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On recreation the bundle already restored these flags, so they are only computed on
            // a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306516_track_types, R.array.Audio306516_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows its spinner again, or records the request until
            // the menu exists.
            if (Audio306516_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. The inflated view is kept in trackInfoView because
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll; OK and cancel
            // both clear showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio306516.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio306516.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is the indeterminate progress shown while a metadata task runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog; without a task, the
                        // cancel only dismisses it and the parked item stays.
                        if (Audio306516.this.trackInfoTask != null) {
                            Audio306516.this.trackInfoTask.cancel(true);
                            Audio306516.this.trackInfoTask = null;
                            Audio306516.this.gettingTrackInfoItem = null;
                            Audio306516.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon, or removed entirely
        // when the share menu is off.
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
        // starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata task; its callbacks hold the activity only weakly and do
        // nothing once it is gone.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Manual refresh saves the list position, then expands the playlist from resources
            // again.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Audio306516.getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items need a playlist; without one the item is passed to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds share text from the service when it has a track, otherwise from the
            // playlist's current item, and falls back to listening_to with the accent color's
            // display name when that is empty.
            case R.id.share:
                String text = "";
                // Example: now-playing text "Song" and a shareable current uri produce
                // listening_to("Song") followed by a space and the uri; a no_track title adds only
                // the uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // No loaded track in the service: the local current item is shared through
                    // getNowPlayingText.
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                String textToShare = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ColorUtils.getDisplayName(this, this.accentColor)}) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop always counts as handled, even without a service.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistAdapter can restore it.
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Dialog 2 is filled from the track info fields; dialog 3 starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sections for title, artist, album, year, stream statistics and description; each hides
        // its heading, rule and text when its value is empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is restored after layout by posting, since the content height
                        // is not known yet.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio306516.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use LiveStreamInfoTask unless the uri already failed; assets use
            // AssetMetadataTask on an opened file descriptor; every other item uses
            // FileMetadataTask on its uri.
            AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfoHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        RemoteInfoCallback remoteCallback = new RemoteInfoCallback(this, item);
                        LiveStreamInfoTask remoteTask = new LiveStreamInfoTask(remoteCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A stream that failed before gets the title-only dialog at once, without a
                    // request.
                    this.postTrackInfo(item, ParsedResult.empty());
                    return;
                }

                this.gettingTrackInfoItem = item;
                LocalInfoCallback localCallback = new LocalInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(localCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // Asset path is folder plus "/" plus the item's uri; a null or empty
                        // folder leaves the uri alone. Without a playlist, the fixed asset folder
                        // is used.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio306516/playlist_788986_688754_306516";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened: the fetch is dropped and the basic info
                        // is shown through LocalInfoFailureRunnable.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new LocalInfoFailureRunnable(this, item));
                        }
                        return;
                    }
                }

                FileMetadataTask localTask = new FileMetadataTask(localCallback);
                this.trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch: only the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new NoTrackRunnable(this));
            }
        }

    }

    /**
     * Checks the radio items of the shuffle and repeat submenus from the saved preferences; any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(this.getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSetAsSound; a first grant result of 0 (PERMISSION_GRANTED)
     * continues with sound type 1, 2 or 4. An empty grantResults, as on an interrupted request,
     * counts as refused. The parked request is cleared for every code, including ones passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from stopped: an EXPANDED status expands again from resources and SAVED reloads the
        // file with the 24-hour limit; other statuses and fixed playlists do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playListStatus = Audio306516_PlaylistManager.readStatus(this);
            if (playListStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playListStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the failed stream and the dialog text so onCreate can restore
     * them, along with refresh and expandable flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is refreshed on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start cycle; the START intent's action is not delivered as a start
        // command by bindService, which only creates and binds the service.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent serviceIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has released it, so a repeated
        // onStart does not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            serviceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio306516.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio306516.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio306516.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, iFilter);
            }
        }

        // Syncs the bar right away; before the service connects this shows the stopped state.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio306516_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding when only serviceStarted is set covers a bind that was requested but not yet
        // connected.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; nulling seekBar also
        // ends the progress loop.
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int tint) {
        // -1 means no primary swatch; the control bar keeps its background but the tint is still
        // applied.
        if (primary != -1) {
            this.toolbarColor = primary;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current list,
     * apply the saved modes, hand it to the service and refresh the list; LOADED also saves the
     * file and re-syncs the control bar, while EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Evaluated before the playlist field is replaced: the service gets the new list
                // when it has no playlist or its playlist matches the old one here, and a service
                // playing another list is left alone.
                boolean updateService = !(Audio306516.this.audioService == null
                        || Audio306516.this.audioService.getPlaylist() != null && !Audio306516.this.audioService.getPlaylist().matches(Audio306516.this.playlist));
                // Saved modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = Audio306516.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio306516.this.getSavedPlaylistMode();
                Playlist newList = Audio306516_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio306516.this.playlist = newList;
                    Audio306516.this.playlist.repeatMode = repeatMode;
                    Audio306516.this.playlist.shuffleMode = shuffleMode;
                    Audio306516.this.applyPlaylist(Audio306516.this.playlist);
                    Audio306516.this.refreshPlaylistAdapter();
                    Audio306516.this.updateModeIndicators();
                    // The adopted list is written back to the file right after loading.
                    Audio306516.this.savePlaylistFile();
                    if (updateService) {
                        Audio306516.this.audioService.setPlaylist(Audio306516.this.playlist);
                        Audio306516.this.audioService.startIndex = 0;
                    }

                    Audio306516.this.updateNowPlayingUi();
                    // A service paused on the adopted list starts the blinking time again.
                    if (Audio306516.this.audioService != null && Audio306516.this.isPlaylistPlaying()
                            && Audio306516.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio306516.this.startTitleBlink();
                    }
                }
                return;
            }

            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                Audio306516.this.expandPlaylist();
                return;
            }

            // Same adoption as LOADED, without the file save and control bar sync.
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean updateService = !(Audio306516.this.audioService == null
                        || Audio306516.this.audioService.getPlaylist() != null && !Audio306516.this.audioService.getPlaylist().matches(Audio306516.this.playlist));
                Playlist.RepeatMode repeatMode = Audio306516.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio306516.this.getSavedPlaylistMode();
                Playlist newList = Audio306516_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio306516.this.playlist = newList;
                    Audio306516.this.playlist.repeatMode = repeatMode;
                    Audio306516.this.playlist.shuffleMode = shuffleMode;
                    Audio306516.this.applyPlaylist(Audio306516.this.playlist);
                    Audio306516.this.refreshPlaylistAdapter();
                    Audio306516.this.updateModeIndicators();
                    if (updateService) {
                        Audio306516.this.audioService.setPlaylist(Audio306516.this.playlist);
                        Audio306516.this.audioService.startIndex = 0;
                    }
                }

                Audio306516.this.stopRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts reach this block; PLAYLIST_SAVED needs no action. A failed
            // expansion stops the spinner, and the other error statuses change nothing on screen.
            if (!"com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)
                    && "com.melrovo.sholawatremik.albumremikterpoular.Audio306516.PlaylistManager.broadcast.ERROR".equals(event)) {
                String statusName = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio306516.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED sets
     * buttons, blink and title per playback state and redraws the rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio306516.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows the pause button and resets the time to 0:00 with the
                    // service's title.
                    case Preparing:
                        if (Audio306516.this.audioService != null) {
                            Audio306516.this.setTrackTitle(Audio306516.this.audioService.getNowPlayingText());
                        }

                        Audio306516.this.updatePlayPauseButtons(true);
                        Audio306516.this.stopTitleBlink();
                        if (Audio306516.this.seekBar != null) {
                            Audio306516.this.seekBar.setProgress(0);
                        }

                        Audio306516.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets bar and time, shows play and stops the blink; a real title is
                    // blanked while the no_track text stays.
                    case Stopped:
                        if (Audio306516.this.seekBar == null) {
                            Audio306516.this.seekBar = (SeekBar) Audio306516.this.findViewById(R.id.seekbar);
                        }

                        if (Audio306516.this.seekBar != null) {
                            Audio306516.this.seekBar.setProgress(0);
                        }

                        Audio306516.this.setCurrentTimeText("0:00");
                        Audio306516.this.updatePlayPauseButtons(false);
                        Audio306516.this.stopTitleBlink();
                        if (Audio306516.this.statusText != null && !Audio306516.this.statusText.equals(Audio306516.this.getString(R.string.no_track))) {
                            Audio306516.this.setTrackTitle("");
                        }
                        break;
                    // Playing re-syncs the whole bar, which also restarts the progress loop.
                    case Playing:
                        Audio306516.this.updateNowPlayingUi();
                        Audio306516.this.updatePlayPauseButtons(true);
                        Audio306516.this.stopTitleBlink();
                        break;
                    // Paused shows play and blinks the current time.
                    case Paused:
                        Audio306516.this.updatePlayPauseButtons(false);
                        Audio306516.this.startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio306516.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The bar and text follow the position extra, 0 when it is missing.
            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio306516.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                    Audio306516.this.seekBar.setProgress(seekPosition);
                    Audio306516.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                // While stopped, a new title is blanked unless the screen already shows no_track;
                // a missing or empty text becomes no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio306516.this.audioService != null && Audio306516.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio306516.this.statusText != null && !Audio306516.this.statusText.equals(Audio306516.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio306516.this.getString(R.string.no_track);
                }

                Audio306516.this.setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR changes the screen here, showing its message as the title when present;
            // TRACK_CHANGED leaves it unchanged.
            if (!"com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio306516.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Shows the listener statistics read from a live stream, or only its title when they are unavailable.
    private static final class RemoteInfoCallback implements MetadataTask.MetadataCallback {
        /**
         * Held weakly, so a task outliving the activity does not keep it alive and delivers
         * nothing once it is gone.
         */
        private final AudioItem item;
        private final WeakReference<Audio306516> activityRef;

        RemoteInfoCallback(Audio306516 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio306516>(activity);
            this.item = item;
        }

        @Override
        public void metadataTaskResults(MetadataResult metadataResult) {
            ParsedResult stats = metadataResult.getParsedResult();
            // Null parsed statistics count as a failure.
            if (stats == null) {
                this.onStatsFailed();
                return;
            }
            Audio306516 activity = this.activityRef.get();
            if (activity != null) {
                activity.postTrackInfo(this.item, stats);
            }
        }

        public void onStatsFailed() {
            Audio306516 activity = this.activityRef.get();
            if (activity != null) {
                // Remember the stream so its status page is not requested again.
                activity.lastBadHtml = this.item.uri;
                activity.postTrackInfo(this.item, ParsedResult.empty());
            }
        }
    }

    // Shows the tags read from a track file.
    private static final class LocalInfoCallback implements MetadataTask.MetadataCallback {
        private final AudioItem item;
        private final WeakReference<Audio306516> activityRef;

        LocalInfoCallback(Audio306516 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio306516>(activity);
            this.item = item;
        }

        /**
         * Applies file tags to the dialog. Unlike postTrackInfo it does not post to the handler;
         * it ends the fetch and swaps dialog 3 for dialog 2 in the calling thread.
         */
        public void onMetadataReady(String title, String album, String artist, String year) {
            Audio306516 activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            activity.trackInfoTask = null;
            activity.gettingTrackInfoItem = null;
            activity.removeDialog(3);
            // An empty or missing tag title falls back to the playlist item's title.
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : this.item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            // File tags have no stream section, so it stays empty and is hidden.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        @Override
        public void metadataTaskResults(MetadataResult metadataResult) {
            // A failed read has no tags and shows the same dialog with only the playlist title and description.
            this.onMetadataReady(metadataResult.getTitle(), metadataResult.getAlbum(), metadataResult.getArtist(), metadataResult.getYear());
        }
    }

    // Shows the basic track info when the asset file could not be opened.
    private static final class LocalInfoFailureRunnable implements Runnable {
        private final AudioItem item;
        private final WeakReference<Audio306516> activityRef;

        LocalInfoFailureRunnable(Audio306516 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio306516>(activity);
            this.item = item;
        }

        @Override
        public final void run() {
            Audio306516 activity = this.activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
                // The empty result gives the title-only view with the item's description.
                activity.showTrackInfo(this.item, ParsedResult.empty());
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
    }

    /**
     * Posted when dialog 3 was prepared without an item; only removes that dialog.
     */
    private static final class NoTrackRunnable implements Runnable {
        private final WeakReference<Audio306516> activityRef;

        NoTrackRunnable(Audio306516 activity) {
            this.activityRef = new WeakReference<Audio306516>(activity);
        }

        @Override
        public final void run() {
            Audio306516 activity = this.activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio306516 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean dataChanged = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service bound, cache states are also reconciled with what the service is
                // playing.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only while storage is available and the
                                // file exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                // The state comes from the cache item read at the start of this
                                // row, before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-stream item is
                                // enqueued again.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // it and does not count as a change.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }

                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // No service: only the file checks run, so playback marks are left as they
                    // are.
                    int size = this.activity.playlist.size();

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg0) {
            Boolean result = (Boolean) arg0;
            // Redraws the rows only when the task was not cancelled, something changed and the
            // list view exists.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
