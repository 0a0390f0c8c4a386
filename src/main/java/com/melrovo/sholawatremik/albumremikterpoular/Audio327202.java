/*
 * Runs the screen that shows an audio playlist as a scrolling list under a bar of play, pause,
 * previous, next, shuffle, repeat and seek controls, and steers a bound AudioService by sending it
 * action intents. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved by Audio327202_PlaylistManager. That manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and hands to the service through
 * syncServicePlaylist. Playback changes come back as broadcasts to AudioServiceReceiver, which
 * updates the title, seek bar and play/pause buttons. A long press on a row opens a context menu
 * for track details, ringtone, notification or alarm sound, sharing, caching and playback. The
 * shuffle and repeat modes are kept in shared preferences and read back on every use.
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
 * Acts as the click listener for the control buttons and as the row-tap and row-context-menu
 * listener of PlaylistAdapter, so one object gets every user action on the screen.
 */
public class Audio327202
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Colour taken from the toolbar swatch and painted behind the music controls; it stays zero
     * until onToolbarSwatchReady gets a real swatch.
     */
    private int toolbarColor;
    /**
     * Last text put in the track-title view by setTrackTitleText. It is saved and restored with
     * the instance state, and other methods compare it with the no_track string to decide whether
     * a new title may replace it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is null before the first
     * connection; nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection; while it is null, the cache actions start AudioCacheService
     * with intents that carry the same data instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that a running reconciliation stops once the screen is no
     * longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved on rotation and applied again when the
     * dialog is prepared; set to zero for each new track shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 shows. setStreamTrackInfo or showItemInfo fill
     * them, and they survive recreation through the saved instance state; an empty or null field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before progress dialog 3 is shown and read
     * by onPrepareDialog to start the fetch, and the callbacks clear it. It is also saved, so a
     * recreated screen knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
     * can stop it.
     */
    MetadataTask pendingTask;
    /**
     * Address of the last live stream whose status request gave no parsed result; hasNewTrackInfo
     * checks it to skip asking that stream again. Declared volatile because the metadata callback
     * writes it and other code reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that has to be expanded. It decides
     * whether the playlist goes through the manager's load, expand and save steps and whether the
     * refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; refreshList and
     * onServiceConnected each consume it, so at most one of them acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the screen is handing over state across a configuration change and reset in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or when the item was
     * removed; the spinner methods check it before swapping its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers reset it so
     * a recreated screen does not reopen it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. When the service already holds a matching list,
     * onServiceConnected replaces this with the service's own object, so both then share one
     * current index and player state.
     */
    private Playlist playlist;
    private PendingOperation cacheDispatcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means no theme colour has been picked yet; onCreate then asks ColorUtils for
     * the default.
     */
    int themeColor = -1;
    /**
     * pendingPermissionIndex holds the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and pendingRingtoneType holds the chosen playlist position, carried across the confirmation
     * dialog, the system settings screen and the permission prompt. Both go back to -1 whenever
     * the flow ends or is abandoned.
     */
    private int pendingPermissionIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so that a new mode message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * controlColor tints active controls and indicatorColor the inactive shuffle and repeat icons;
     * applyThemeColors replaces these starting values from the theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is true between connection and disconnect; serviceBindRequested is true from
     * the bindService call until onStop. Together they stop onStart from binding twice and tell
     * onStop that an unbind is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches that decide which row context-menu entries are added and acted on; they start out
     * true in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick so that the current-time text alternates between shown and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; the
     * metadata callbacks use it to do their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationIndex = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none;
     * refreshList or onServiceConnected plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item: the title with its non-empty album, artist and year in
     * brackets, then the address if the item has a shareable one, all placed into the listening_to
     * string. For example title "Song", no album, artist "Band" and year "2001" give "Song (Band,
     * 2001)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket part is written only when at least one of album, artist or year has
                // text; otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText = title + " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }

                // The shareable address follows the text after a single space; with a title
                // present the text is never empty at this point, so the space is added.
                if (item.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title only the address is used, and it is not appended a second time;
                // with neither, the listening_to string gets an empty argument.
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Turns a ringtone type flag into its label: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameId;

        switch (ringtoneType)
        {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    /**
     * Below Android M the write-settings grant comes with installation, so only M and later need
     * the runtime check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound when system settings may not be written. It stores the menu
     * group and playlist position, then asks for confirmation. OK opens the system write-settings
     * screen with request code 50, and onActivityResult picks the flow up again from there.
     * Cancel, back or any other button clear the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneIndex, int ringtoneType)
    {
        pendingPermissionIndex = ringtoneIndex;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package address makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.melrovo.sholawatremik.albumremikterpoular"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionIndex = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step: makes sure storage may be written, then starts the ringtone service. When the
     * permission is missing, the request code is the menu group (1 to 3), which
     * onRequestPermissionsResult maps back to a sound type. With the permission already granted it
     * goes straight on; for example group 3 with position 5 calls startSetRingtoneService(5, 4).
     */
    private void requestSaveFilePermission(int ringtoneIndex, int ringtoneType)
    {
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE };
        pendingPermissionIndex = ringtoneIndex;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a reason should be shown, a confirmation dialog comes before
            // the system prompt; otherwise the prompt is shown at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionIndex = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingPermissionIndex, since
                                    // this listener runs later than the call that set it.
                                    ActivityCompat.requestPermissions(Audio327202.this, new String[]
                                            {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, pendingPermissionIndex);
                                    break;
                                default:
                                    pendingPermissionIndex = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionIndex = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, permissions, ringtoneIndex);
            }
        }
        else
        {
            // Maps the menu group to the sound type flag: group 1 to 1, group 2 to 2 and group 3
            // to 4; the second argument of this method carries the playlist position.
            switch (ringtoneIndex)
            {
            case 1:
                startSetRingtoneService(ringtoneType, 1);
                break;
            case 2:
                startSetRingtoneService(ringtoneType, 2);
                break;
            case 3:
                startSetRingtoneService(ringtoneType, 4);
                break;
            }
            // The flow is done, so the pending values are cleared and a later permission result
            // cannot act on them again.
            pendingPermissionIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Starts SetRingtoneService for the item at the given playlist position with the sound type
     * flag. It checks in turn that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and that a ringtone is only set on a
     * device with telephony. The first failing check shows a toast and stops.
     */
    private void startSetRingtoneService(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs a phone line; notification and alarm sounds
                    // may still be set on a device without one.
                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item itself, the playlist folder and the type flag as
                    // extras, so it needs no access to this screen's state.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant; the
     * cancel listener covers back and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are skipped; otherwise the one shared Toast gets the new text and is
     * shown again.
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

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony being present, so only a reported phone
        // type of none gives false.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True unless this address is the status page that last failed to load
    private boolean hasNewTrackInfo(String uri)
    {
        // A null address gives false, so no status request is made for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is not empty and the service's path for
     * that name exists on disk.
     */
    private boolean isCachedFilePresent(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. With a parsed result that has a song title, the
     * title becomes the item title, a blank line, then the song; for example "Radio" and "Track"
     * give "Radio", an empty line and "Track". Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void setStreamTrackInfo(AudioItem item, ParsedResult result)
    {
        String shoutcastText;
        // The check against ParsedResult.empty() compares by reference, so a result of that value
        // takes the same path as null.
        if (result != null && result != ParsedResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // A nonzero status reads as online and zero as offline. The listener counts and
            // bitrate follow, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a live-stream fetch. The pending task and item are cleared at once, and the posted
     * runnable closes progress dialog 3, fills the fields, resets the scroll and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ParsedResult result)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is removed rather than dismissed, so that its next showDialog
                    // builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shows the details of a file or asset item; every field comes from the given item, and the
     * stream status section is emptied. Callers post it to the handler.
     */
    private void showItemInfo(AudioItem info)
    {
        removeDialog(3);
        trackInfoTitle = info.title;
        trackInfoAlbum = info.album;
        trackInfoArtist = info.artist;
        trackInfoYear = info.year;
        trackInfoShoutcast = "";
        trackInfoDescription = info.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Gives a new playlist to the service while keeping the track it is on. If the service holds a
     * different list that does not match the new one, the service is left untouched. Otherwise the
     * current index is taken from the service list when it agrees with the service's current item,
     * or else searched for in the new list, first by item and then by address. For example, a
     * playing item that moved from position 4 to 2 becomes index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds this screen's own playlist object, no index
                // search is done and only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(playingItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the rows can show which track is playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each handoff of a playlist to the service in this class also sets startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the name "audio_event" from a fixed word.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a resource array, for the base class's parent
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio327202_activity_title);
    }

    /**
     * Returns false so that the base class does not apply its custom window colour to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker, passing this screen and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant now holds and a request is pending, the flow goes on to the storage
        // permission; if not, the pending values are dropped. Every result, 50 included, is also
        // passed on to the base class.
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingPermissionIndex != -1 &&
                        pendingRingtoneType != -1)
                {
                    requestSaveFilePermission(pendingPermissionIndex, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionIndex = -1;
                pendingRingtoneType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles taps on the control bar. Play gives the service this playlist and starts the
        // current track, or index 0 without a playlist. Pause and stop go to the service. Previous
        // and next go to the service only when it holds this list; otherwise they move this list's
        // own cursor and redraw the rows. Shuffle toggles, and repeat goes round OFF, ONE_TRACK,
        // ALL_TRACKS.
        Intent intent;

        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // The playlist is handed over before the play intent is sent, so the track
                    // index in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Only when the service holds this list; otherwise the cursor moves locally and
                // nothing plays.
                if (isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves to the next mode in the cycle, so three taps return to the
                // starting mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position and the group id the action;
        // onCreateItemContextMenu builds entries that way. Group 6 shows track details, 1 to 3 set
        // a sound, 4 shares, 11 to 13 download, queue or cancel caching, 14 and 15 play, 16
        // pauses, 17 stops, 18 restarts from zero and 19 deletes the cached copy. Ids of -1 and
        // unknown groups go to the base class.
        int id = item.getItemId();
        if (id != -1)
        {
            int groupId = item.getGroupId();
            if (groupId == 6)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Only the item is stored here; showing dialog 3 calls onPrepareDialog,
                        // which starts the fetch for it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId)
            {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // The group number goes first and the playlist position second; writable
                        // settings skip the settings step and go straight to the storage
                        // permission.
                        requestSaveFilePermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveFilePermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveFilePermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String audioText = buildNowPlayingText(audioItem);
                            // Fallback share text names the app through ColorUtils when the item
                            // text is empty.
                            if (audioText.length() == 0)
                            {
                                String appLink = ColorUtils.getDisplayName(this, themeColor);
                                audioText = getString(R.string.listening_to, appLink);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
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

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes, because
                        // pending intents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);

                        if (curPlaylist != null)
                        {
                            playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_ID",
                                    curPlaylist.id);
                        }

                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio327202_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TITLE", title);
                        }

                        // A second pending intent, also with its own code, lets the service reload
                        // this playlist from its saved file when the autoplay fires.
                        Intent loadIntent = Audio327202_PlaylistManager.buildLoadIntent(this, "Audio327202_playlist.json");
                        playIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // With a bound cache service the download is started directly with
                                // the autoplay intent; without one, the same address and autoplay
                                // intent travel to AudioCacheService in a DOWNLOAD intent.
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.AUTOPLAY",
                                false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track; otherwise the entry does nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean restarted = false;
                    // On the current track of this list, playback seeks to zero and the saved
                    // progress is reset. For any other row only the saved progress is reset, and
                    // that needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        restarted = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        restarted = true;
                    }

                    if (restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.FROM_URI",
                                audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Handled groups land here, so they report the selection as consumed even when their
            // conditions were not met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts are only seen within this app, and every receiver registered in onStart
        // uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio327202_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Inflates the music control bar into the stub; if inflation gives nothing, the stub
            // is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id written in the inflated layout, which onToolbarSwatchReady later
            // looks up.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ColorUtils.getDefaultColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // A saved visible dialog or a saved pending item both count as track info being in
            // progress; that choice decides below how old a saved playlist may be.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restores the title text at once, before the service reconnects and updates it.
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so rotating the screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver, registered in onStart.
        if (Audio327202_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Even while the manager is busy, a fresh start still has to work out whether the
                // list can be expanded and whether the refresh item is needed.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio327202_track_types,
                        R.array.Audio327202_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner; startRefreshAnimation defers it until
            // the menu exists.
            if (Audio327202_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio327202_track_types,
                    R.array.Audio327202_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Accept a saved playlist up to a day old unless track info is being restored
                long maxAge = 0L;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built directly from the resource arrays, with the
                // same path that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio327202/playlist_788986_688754_327202";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio327202_track_files,
                        R.array.Audio327202_track_titles,
                        R.array.Audio327202_track_descriptions,
                        R.array.Audio327202_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // Built here on the main thread and shown at once; the service is normally not
                // connected yet, so autoplay waits for onServiceConnected.
                playlist = resourceExpander.build();

                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotationIndex = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Builds the two screen-managed dialogs: 2 shows track details and 3 is the spinner while
        // they load. Other ids go to the base class.
        Dialog dlg = null;
        switch (dialogId)
        {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dlg = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so a saved state
                                // taken after closing does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner stops the fetch, clears the pending item and
                        // removes the dialog so the next request builds it again.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progressDialog;
            }
            break;
        default:
            dlg = super.onCreateDialog(dialogId);
            break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share action is kept in the toolbar with its share icon;
        // otherwise the item is removed from the menu.
        if (shareMenuEnabled)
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

        // The refresh item exists only for expandable lists; a spinner asked for before the menu
        // existed starts now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout after the base class's delayed ad work.
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops a running metadata fetch and drops the item and service references before the base
        // class tears the screen down.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Options that set handled to false are still passed to the base class after acting here.
        // Shuffle options pass through every time, and repeat options pass through when there is
        // no playlist.
        boolean handled = true;
        switch (menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.refresh:
            // Saves the scroll position and current track before asking the manager to rebuild the
            // list.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            String shareText = "";
            // The service's now-playing text is used whenever the service has a track, whichever
            // list it came from; this list's current item is the fallback, and the app name the
            // last resort.
            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasShareableUri())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
            }

            if (shareText.length() == 0)
            {
                String appLink = ColorUtils.getDisplayName(this, themeColor);
                shareText = getString(R.string.listening_to, appLink);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            handled = false;
            break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(menuItem))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Writes the scroll position and current track to the screen's preferences; refreshList
        // reads the scroll position back.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the trackInfo fields. The title is shown in all cases, with a
        // placeholder when empty. Artist, album, year, stream status and description each show
        // their heading, divider and text only when the field has text, and otherwise hide all
        // three.
        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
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

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingText = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingText = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingText != null)
                    {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHeadingText != null)
                    {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingText = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingText != null)
                    {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHeadingText != null)
                    {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scHeadingText = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (scHeading != null)
                    {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scHeadingText != null)
                    {
                        scHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (scHeading != null)
                    {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scHeadingText != null)
                    {
                        scHeadingText.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descHeadingText = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descHeading != null)
                    {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descHeadingText != null)
                    {
                        descHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll is applied only when the description section is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the layout pass that gives the
                            // content its height; a scroll before that would be clamped to the
                            // top.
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
                }
                else
                {
                    if (descHeading != null)
                    {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descHeadingText != null)
                    {
                        descHeadingText.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // Dialog 3 starts the fetch for pendingItem. A live stream requests its status unless
            // its address failed before, in which case the dialog opens with no status. An asset
            // is read through an asset file descriptor and any other item by its address. With no
            // pending item the spinner is removed.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (hasNewTrackInfo(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask.MetadataCallback listener = new MetadataTask.MetadataCallback()
                        {
                            @Override
                            public void metadataTaskResults(MetadataResult metadataResult)
                            {
                                ParsedResult result = metadataResult.getParsedResult();
                                // Anything other than a ParsedResult, null included, marks this
                                // address as failed so it is not asked again, and the dialog opens
                                // with an empty result.
                                if (!(result instanceof ParsedResult))
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result instanceof ParsedResult
                                        ? (ParsedResult)result : ParsedResult.empty());
                            }
                        };
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                        pendingTask = liveTask;
                        liveTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ParsedResult.empty());
                    return;
                }

                pendingItem = item;
                MetadataTask.MetadataCallback listener = new MetadataTask.MetadataCallback()
                {
                    @Override
                    public void metadataTaskResults(MetadataResult metadataResult)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        // The tags read are shown with the item's description; without a title tag the item's title stays.
                        final AudioItem info = new AudioItem(item.uri, metadataResult.getTitle() != null ? metadataResult.getTitle() : item.title, item.description, item.type);
                        info.artist = metadataResult.getArtist();
                        info.album = metadataResult.getAlbum();
                        info.year = metadataResult.getYear();
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showItemInfo(info);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened from the app's assets, so a missing asset fails here with
                // IOException instead of inside the task.
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String assetFilename = item.uri;
                        // The folder is the playlist's, or the fixed default path without a
                        // playlist; a non-empty folder is joined with a slash, so "song.mp3"
                        // becomes folder + "/song.mp3".
                        String folder = playlist != null ? playlist.folder : "Audio327202/playlist_788986_688754_327202";
                        if (folder != null && !"".equals(folder))
                        {
                            assetFilename = folder + "/" + assetFilename;
                        }
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the item's own fields are shown instead
                        // of the read tags.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showItemInfo(item);
                                }
                            });
                        }
                    }
                    return;
                }
                FileMetadataTask metadataTask = new FileMetadataTask(listener);
                pendingTask = metadataTask;
                metadataTask.execute(new String[] {item.uri});
                return;
            }
            // Without a pending item, for example after recreation with nothing to fetch, the
            // spinner is removed; posting keeps the removal out of the middle of showing the
            // dialog.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu items that match the stored shuffle and repeat modes, since these come
        // from preferences and not from the menu.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null)
            {
                MenuItem menuItem = modeMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off item.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem menuItem = modeMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the menu groups used by requestSaveFilePermission. On a grant, the
        // stored position is passed with type 1, 2 or 4; a denial does nothing. The pending values
        // are cleared after any result, including codes handled by the base class.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtoneService(pendingRingtoneType, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtoneService(pendingRingtoneType, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtoneService(pendingRingtoneType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionIndex = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back to the foreground, an expandable list checks the manager's stored status: an
        // expanded list is expanded again, and a saved one is reloaded if it is less than a day
        // old.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio327202_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is under way; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch is saved so that the recreated screen counts track info as in progress.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is visible; otherwise no
        // scroll is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys match the ones onCreate reads back.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds the playback service, registers the three local receivers and brings the seek bar
        // up to date. Binding finishes later, so the updateSeekBar call here shows the idle state
        // and onServiceConnected calls it again.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; it lives for as long as
            // it is bound or started.
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Also reached when the service has not connected yet; updateSeekBar then disables the bar
        // and shows the no_track title.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            if (!Audio327202_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind is only requested, because every bindService call must be
        // paired with an unbind.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; stopping the spinner
        // also clears a deferred start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no swatch colour; the text colour is still applied to the controls.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void applyThemeColors(int color)
    {
        // With -1 the control colour comes from the toolbar theme's primary text colour; if the
        // theme attribute is missing, controlColor keeps its previous value. The indicator colour
        // is the theme's inactive form of that colour, and both tint all the controls.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), controlColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(controlColor);
        }
    }

    private void refreshList()
    {
        // Gives the adapter the current playlist, creating the adapter on first use, then scrolls
        // to the saved position and handles pending autoplay.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio327202));
        }
        else
        {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // A position that was never saved gives 0, so the list opens at the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay starts only when the service is stopped, or is paused on another list, so a
        // paused session of this list is not restarted. autoPlayTrack is cleared whether or not it
        // played.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no track and no pending request, the method stops here and autoPlayPending
                // stays unchanged.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to read the saved playlist file if it is no older than maxAge. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
        // expandPlaylist.
        Intent expansionIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.LOAD",
                null, this, Audio327202_PlaylistManager.class);
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio327202_playlist.json");
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(expansionIntent);
    }

    private void expandPlaylist()
    {
        Intent expansionIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio327202_PlaylistManager.class);
        // The base playlist with path, modes and screen class is passed through the manager's
        // static slot. The manager fills it from the resource arrays, saves it, and broadcasts
        // PLAYLIST_EXPANDED, whose handler reads the result from the same slot. The spinner runs
        // until that broadcast or an expansion error.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio327202/playlist_788986_688754_327202";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio327202_PlaylistManager.setLastPlaylist(expander.build());
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio327202_track_files);
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio327202_track_titles);
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio327202_track_descriptions);
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio327202_track_types);
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio327202_playlist.json");
        expansionIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expansionIntent);
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.action.SAVE",
                null, this, Audio327202_PlaylistManager.class);
        saveIntent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.FILENAME",
                "Audio327202_playlist.json");
        // The playlist goes to the manager through its static slot, and the manager writes it to
        // the named file.
        Audio327202_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaybackState()
    {
        // Save list position in activity's shared preferences, not the playlist
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // The player state name and the current index are stored next to the scroll
                    // position when a playlist exists.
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
     * Receives the ringtone service's success and error broadcasts; it is registered in onStart
     * and unregistered in onStop.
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
     * Turns manager results into a new playlist. Loaded and expanded lists replace this screen's
     * playlist with the persisted modes applied, are synced into the service and refresh the rows
     * and icons. A list that was not loaded starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: false without a service, true when
                // the service has no playlist or one matching the old list, and false when it
                // holds a different list. Only in the true case does the service get the new list
                // below.
                boolean restart = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio327202_PlaylistManager.getLastPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    // The modes stored in preferences win over whatever modes the loaded file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused session of this list makes the time blink, as it does after a fresh
                    // connection.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restart = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio327202_PlaylistManager.getLastPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if the manager's slot is empty.
                stopRefreshAnimation();
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.Audio327202.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status name is turned back into its enum; only ERROR_EXPANDING affects
                    // this screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playback broadcasts to the control bar. Every broadcast is ignored unless the
     * service holds this screen's list, so another list playing does not change this screen. State
     * changes update the buttons, blink and title and then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                        intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.STATE");
                intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing shows the new title and the pause button and puts the bar back to
                // zero.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Stopping clears the title unless it already shows the no_track placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    // Playing calls updateSeekBar, which restarts the once-a-second position poll.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition =
                            intent.getIntExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title shows something other than the placeholder, so
                // a stopped session does not bring back an old title.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.melrovo.sholawatremik.albumremikterpoular.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Errors from the service take the place of the track title.
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records of the listed items in line with the files on
     * disk and with what the service plays; its result tells onPostExecute whether to redraw the
     * rows. It reads everything through its activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio327202 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageReadable = CacheSettings.isStorageAvailable();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Without this list in the service, the current item is the empty item, so no
                    // row counts as current.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when storage is
                                // unreadable or the file is gone. A DOWNLOADED record without the
                                // flag gains it if the file is there, or else goes back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Items still queued are queued again when automatic download is
                                // enabled, except live streams and items that cannot be
                                // downloaded.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent))
                                {
                                    // A record marked as playing or streaming that is not the
                                    // current track of this list is set to STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while sound plays, PAUSED while paused, and left alone in any other
                            // state.
                            if (playing && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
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
                    // Without the playback service only the file checks run, and playback states
                    // are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // A consistent record is skipped with continue, so it does
                                        // not count as a change.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when the pass was not cancelled and changed at least one
            // record.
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

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Reads the service from the binder's reference. Then it updates the seek bar, blinks
            // a paused session of this list and reconciles playlists. A non-empty matching service
            // list replaces this screen's list, an empty or missing one receives this screen's
            // list, and a different non-empty list is left alone. Pending autoplay runs last.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Taking the service's object means the current index and player state
                        // seen here are the service's own.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service without a usable playlist is given this screen's list, with
                    // autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent takes priority over a plain pending
                // autoplay. Both flags are consumed here, so refreshList does not start the track
                // a second time.
                // As in refreshList, playback starts only while the service is stopped or
                // paused on another playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Points the cache service at its active data file and preloads this screen's cache
            // data.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preload("Audio327202_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheDispatcher = null;
        }
    };

    /**
     * Each tick flips the current-time text between shown and hidden; it does nothing until that
     * view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes position and time once per second while sound plays; it reposts itself through the
     * seek bar and stops when playback stops or the views are gone. A position of -1 shows as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shuffle on uses the full control colour and sequential play the dimmer indicator colour;
     * sequential and unknown modes also reset the shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;
            case SHUFFLE:
                color = controlColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this list, shuffling it when switched on, and does the same on the
     * service's list. The service list is not shuffled again when its order already equals this
     * list's, as happens once both share one object. The mode is stored under PLAYLIST_MODE, which
     * getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF uses the plain repeat icon in the indicator colour. ONE_TRACK uses the repeat-one
        // icon and ALL_TRACKS the plain icon, both in the control colour.
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = controlColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = controlColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and this list, updates the icon and stores it under
     * REPEAT_MODE, which getRepeatMode reads.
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
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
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

    private SharedPreferences getPlayerPreferences()
    {
        // One preferences file holds the shuffle and repeat modes that every method here reads.
        return getSharedPreferences("com.melrovo.sholawatremik.albumremikterpoular.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name is read with OFF as its default, so the playlist, service or OFF
        // fallbacks below are reached only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String defValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defValue));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with repeat, the stored name with SEQUENTIAL as default decides, and the fallbacks
        // apply only without preferences.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a list matching this screen's, whether or not sound is
        // coming out.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible; pause shows only while playing this screen's
        // list.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSeekBar()
    {
        // Looks the bar up again if onStop dropped it, then zeroes it and the time text.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Blinking stops only once the time view is known, and the view is made visible so it is
        // not left hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even without a view, so saved state and later placeholder checks
        // see the newest text.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void updateSeekBar()
    {
        // Looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar works only when the service holds this list. With a track it gets the
            // duration as maximum, the position and both time texts. Without this list it is
            // disabled, set to zero, and the title shows the no_track placeholder.
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is empty or the placeholder, so an error
                    // message or status text is not overwritten.
                    if (titleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the poll's own setProgress calls arrive
                        // with fromUser false and are ignored.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so they no longer show this list as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Replaces the refresh icon with the progress view. Before the menu exists, only the
        // request is stored, and onCreateOptionsMenu acts on it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Putting the icon back and clearing the deferred request keeps a later menu build
            // from starting the spinner again.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row with no position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as group and the row position as item id, which
        // onContextItemSelected decodes. Track info needs a non-null item, ringtone also needs
        // telephony, and an invalid position adds no entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private void playTrack(int position)
    {
        // Sets this list's current index, then, when the adapter has an item at that position and
        // the service is known, hands the list to the service and sends a play intent with the
        // position. Without a service only the index changes.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ?
                (AudioItem)adapter.getItem(position) : null);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrovo.sholawatremik.albumremikterpoular.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next update look it up again.
            titleView = null;

            // If the connection was lost, the same intent is used to bind again;
            // onServiceConnected then refreshes the bar instead of updateSeekBar here.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

}
