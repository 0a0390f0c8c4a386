/*
 * Runs every test once for each of the thirteen album screen classes, opening that screen the way
 * a user would: the launcher activity is resolved for the app's package, the list row whose text
 * equals the screen's label is clicked, and the activity that click started is opened. Tests then
 * drive the open screen through helpers inherited from AlbumScreenHost, such as play, click, pump
 * and contextMenu. They check the shared player's state and the screen's views. The local helpers
 * read views by id, build the options menu as the action bar would, and map a track type from
 * resource arrays to a list row.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An album screen as the app joins it: opened from the launcher, bound to AudioService, fed by
 * its playlist manager and the stand-in server. What differs between screens is in
 * ScreenDifferencesTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest extends AlbumScreenHost {
    /**
     * The "{0}" pattern names each run after the screen class it receives.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each class is wrapped in a one-element array because the constructor takes exactly one
        // argument.
        for (Class<?> screen : Arrays.asList(Audio306492.class, Audio306496.class, Audio306497.class, Audio306498.class, Audio306503.class, Audio306511.class, Audio306513.class, Audio306516.class, Audio327202.class, Audio327228.class, Audio367665.class, Audio368724.class, Audio372481.class)) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    /**
     * The screen under test in this run; its simple name also keys the resource arrays and the
     * playlist folder.
     */
    private final Class<? extends Activity> screenClass;
    /**
     * Kept after setup so the up-navigation test can compare the started activity's class with it.
     */
    private Activity launcher;

    public AlbumScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // ACTION_MAIN plus CATEGORY_LAUNCHER, limited to this package, is what resolveActivity
        // uses to find the launcher entry; setClassName then makes the intent explicit.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launcher = start(main.setClassName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name));
        // The launcher's content root is expected to have the album ListView as its first child;
        // the cast fails otherwise.
        ListView albums = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        CharSequence label = app.getPackageManager().getActivityInfo(new ComponentName(app, screenClass), 0).loadLabel(app.getPackageManager());
        int row = 0;
        // The scan has no upper bound, so it relies on the screen's label being one of the rows.
        while (!label.toString().equals(albums.getItemAtPosition(row).toString())) {
            row++;
        }
        // No row view is passed; the position doubles as the row id.
        albums.performItemClick(null, row, row);
        // The click does not open the screen itself; the activity it asked to start is read back
        // and checked before being opened.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        open(open);
    }

    /** The first row of a track type, or -1. */
    private int rowOf(String type) {
        // The two arrays are parallel, so index i in one matches index i in the other.
        String name = screenClass.getSimpleName();
        String[] types = array(name + "_track_types"), titles = array(name + "_track_titles");
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                // The result is the title's position in expectedTitles(), which may differ from i;
                // for example, if types[2] is "live" and titles[2] is "News", the result is the
                // index of "News" in the list, or -1 if it is not there.
                return expectedTitles().indexOf(titles[i]);
            }
        }
        // No track of that type: callers treat -1 as "skip this check" or fall back with Math.max.
        return -1;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu as the action bar builds it; selects the item with that id. */
    private Menu menu(int selectId) throws Exception {
        // The screen serves as the menu's context, so the screen's own menu resource is inflated
        // into it.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Prepare runs after create so checked items reflect the player's current shuffle and
        // repeat modes.
        screen.onPrepareOptionsMenu(menu);
        // An id of 0 only builds the menu, which callers use to read checked states.
        if (selectId != 0) {
            screen.onOptionsItemSelected(menu.findItem(selectId));
            // The condition is true at once, so this pump does not wait on any particular state.
            pump(() -> true);
        }
        return menu;
    }

    @Test
    public void theListShowsTheAlbumsTracks() {
        List<String> expected = expectedTitles();
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        // Before anything plays, the title view shows the no-track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveTheService() throws Exception {
        play(0);
        // The playlist is owned by its screen and read from the album's folder.
        String name = screenClass.getSimpleName();
        assertEquals(screenClass.getName(), player.getPlaylist().id);
        // The folder is the class's simple name plus a suffix made from the same name without
        // "Audio"; for Audio306492 that gives "Audio306492/playlist_788986_688754_306492".
        assertEquals(name + "/playlist_788986_688754_" + name.substring("Audio".length()), player.getPlaylist().folder);
        assertEquals(expectedTitles().get(0), player.getCurrentItem().title);
        assertEquals(expectedTitles().get(0), text(R.id.track_title));
        // The total time is shown as minutes and seconds, so "1:00" is one minute.
        assertEquals("1:00", text(R.id.time_total));
        // Moving the main looper's clock by 3500 ms lets the screen's position updates run; 3.5
        // seconds is shown truncated as "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        // The playing row is marked activated.
        assertTrue(row(0).isActivated());

        // Pausing swaps which of the two buttons is visible.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(player.isPlaying());

        click(R.id.next);
        // Skipping starts a new track asynchronously, so the test waits for playback before
        // reading the index and title.
        pump(player::isPlaying);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(expectedTitles().get(1), text(R.id.track_title));
        click(R.id.prev);
        pump(player::isPlaying);
        assertEquals(0, player.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 30000 ms then reads
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump(() -> true);
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        play(0);
        // Selecting the menu item switches shuffle on.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // A freshly built menu shows the item as checked once shuffle is on.
        assertTrue(menu(0).findItem(R.id.shuffle_mode_on).isChecked());
        // The indicator switches shuffle back off and announces it with a toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Repeat is set to all tracks from the menu.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(menu(0).findItem(R.id.repeat_mode_all).isChecked());
        // Each indicator click moves repeat one step: all tracks to off, then off to one track,
        // which shows the repeating toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAnAssetTrackAndALiveStream() throws Exception {
        // Either type may be missing from an album, in which case rowOf gives -1 and that half is
        // skipped.
        int asset = rowOf("asset"), live = rowOf("live");
        if (asset >= 0) {
            Dialog dialog = trackInfo(asset);
            assertEquals(expectedTitles().get(asset), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // An asset track shows its description and hides the stream statistics.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.cancel();
        }
        if (live >= 0) {
            Dialog dialog = trackInfo(live);
            String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            // The statistics text is also the failure message, so a mismatch shows what was
            // displayed.
            assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 16)));
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingForPermission() throws Exception {
        // Storage is mounted so the screen can write the sound file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With the write-settings app-op refused, the screen must ask for it before setting any
        // sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Context menu items 1, 2 and 3 are the ones this test checks against ringtone,
        // notification and alarm.
        assertTrue(contextMenu(0, 1));
        // Writing settings is asked for on the system's screen, then the storage permission.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump(() -> true);
        // The system settings screen was opened for a result, not as a plain start.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the result is delivered, as the system would have done when the
        // user agreed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission callback is called directly with a granted result.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Setting the sound finishes later, so the test waits for the default ringtone URI to
        // appear.
        pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both granted, notification and alarm sounds are set at once.
        assertTrue(contextMenu(0, 2));
        assertTrue(contextMenu(0, 3));
        // Waiting on the alarm, the later of the two requests, before checking the notification
        // sound.
        pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        int live = rowOf("live");
        if (live >= 0) {
            // A live stream cannot become the alarm sound; the toast names the alarm sound type.
            assertTrue(contextMenu(live, 3));
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        // Row 0 is used when the album has no remote track.
        int track = Math.max(rowOf("remote"), 0);
        // Context menu item 4 shares the chosen track.
        assertTrue(contextMenu(track, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(expectedTitles().get(track)));

        // From the menu, what the service plays, with its address when it is on the network.
        play(track);
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        AudioItem playing = player.getCurrentItem();
        // The track's URI is appended only when the item reports a shareable URI.
        assertEquals(screen.getString(R.string.listening_to, playing.title) + (playing.hasShareableUri() ? " " + playing.uri : ""),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToTheCurrentTrackAndStop() throws Exception {
        play(0);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        // Stopping also brings back the play button.
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsUnbindsAndBindsAgainOnStart() throws Exception {
        // Connections that already exist, such as the first screen's, are recorded so only the new
        // screen's binding remains after removal.
        List<ServiceConnection> others = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        // Only create and start run, so the screen is bound but has not yet received its
        // connection.
        ActivityController<? extends Activity> second = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).create().start();
        try {
            List<ServiceConnection> binding = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
            binding.removeAll(others);
            // The new screen made exactly one binding.
            assertEquals(1, binding.size());
            // Stopped before the connection arrives: the binding is undone, and the next start binds again.
            second.stop();
            assertFalse(shadowOf(app).getBoundServiceConnections().contains(binding.get(0)));
            second.restart();
            assertTrue(shadowOf(app).getBoundServiceConnections().contains(binding.get(0)));
            // The connection is allowed to arrive before teardown.
            pump(() -> true);
        } finally {
            // The second screen is stopped and destroyed whether or not the assertions pass.
            second.stop().destroy();
        }
    }

    @Test
    public void aScreenOpenedForATrackDoesNotInterruptPlayback() throws Exception {
        // Another screen of the album, opened for track 1 while track 0 plays, leaves it playing.
        play(0);
        // setup runs create, start and resume; the extra asks the new screen to play track 1.
        ActivityController<? extends Activity> second = Robolectric.buildActivity(screenClass, new Intent(app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
        try {
            // The second screen has listed its tracks, so its handling of the extra has had a
            // chance to run.
            pump(() -> listed(second.get()));
            assertTrue(player.isPlaying());
            // Track 0, which was already playing, is still current.
            assertEquals(0, player.getPlaylist().getCurrentIndex());
        } finally {
            // Teardown follows the lifecycle back from the resumed state.
            second.pause().stop().destroy();
        }
    }

    @Test
    public void aScreenOpenedForATrackDoesNotStartItAgainWhenRecreated() throws Exception {
        ActivityController<? extends Activity> second = Robolectric.buildActivity(screenClass, new Intent(app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
        try {
            // With nothing playing beforehand, the extra does start track 1.
            pump(player::isPlaying);
            assertEquals(1, player.getPlaylist().getCurrentIndex());
            // Rotated after the user stopped: the launching intent's track is not started again.
            menu(R.id.stop);
            second.recreate();
            pump(() -> listed(second.get()));
            // The player is still stopped after the recreated screen has listed its tracks.
            assertTrue(player.isStopped());
        } finally {
            second.pause().stop().destroy();
        }
    }

    @Test
    public void refreshExpandsTheAlbumAgain() throws Exception {
        // Only albums with a track of type "playlist" have anything to expand, and only they show
        // the refresh item.
        boolean expands = Arrays.asList(array(screenClass.getSimpleName() + "_track_types")).contains("playlist");
        Menu menu = menu(0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (!expands) {
            assertNull(refresh);
            return;
        }
        screen.onOptionsItemSelected(refresh);
        // While refreshing, the item carries an action view; it is cleared when the work ends.
        assertNotNull(refresh.getActionView());
        pump(() -> refresh.getActionView() == null);
        // After refreshing, the adapter holds exactly the expected tracks again.
        assertEquals(expectedTitles().size(), list.getAdapter().getItemCount());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // A home item is added by hand because up navigation arrives as the android.R.id.home
        // item.
        MenuItem home = new MenuBuilder(screen).add(0, android.R.id.home, 0, "");
        screen.onOptionsItemSelected(home);
        assertEquals(launcher.getClass().getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Going up also finishes the album screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noItemOrABadStatusPageGivesNoStats() throws Exception {
        // A progress dialog restored without the track it was fetching for is taken down again.
        screen.showDialog(3);
        // Dialog id 3 is shown with no track behind it.
        assertNotNull(shadowOf(screen).getDialogById(3));
        pump(() -> true);
        // After the queued work runs, the dialog is gone.
        assertNull(shadowOf(screen).getDialogById(3));

        // An album without a live stream has its second track made one.
        int live = Math.max(rowOf("live"), 1);
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        List<String> asked = new ArrayList<>();
        // Each request's path is recorded, and every path gets a 200 HTML page that carries no
        // listener statistics.
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            // The length sent matches the body, so the client reads the whole page.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            AudioItem stream = item(live);
            // The item is changed in place to a live stream pointing at this server.
            stream.type = AudioItem.TrackType.LIVE;
            stream.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
            Dialog dialog = trackInfo(live);
            assertEquals(stream.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // The page gave no usable statistics, so that section stays hidden while the title
            // still shows.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.cancel();
            // That stream's page is not asked for again.
            trackInfo(live);
            // Only one request arrived, for the status page path the screen derives from the
            // stream.
            assertEquals(Arrays.asList("/7.html"), asked);
        } finally {
            // The server stops with no delay even if an assertion fails.
            server.stop(0);
        }
    }
}
