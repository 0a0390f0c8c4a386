package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * An album screen as the app joins it: opened from the launcher, bound to AudioService, fed by
 * its playlist manager and the stand-in server. Screens compiled later are added to screens();
 * what only Audio306492 does is checked where it is asked for.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Arrays.asList(Audio306492.class, Audio306496.class, Audio306497.class, Audio306498.class, Audio306503.class, Audio306511.class, Audio306513.class, Audio306516.class, Audio327202.class, Audio327228.class, Audio367665.class, Audio368724.class, Audio372481.class)) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private AudioService player;
    private ActivityController<? extends Activity> launcherController;
    private ActivityController<? extends Activity> screenController;
    private Activity launcher;
    private Activity screen;
    private RecyclerView list;

    public AlbumScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        StandInServer.start();
        // The host's part: every source plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = (AudioService) service(AudioService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent()));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcherName = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        launcherController = Robolectric.buildActivity(Class.forName(launcherName).asSubclass(Activity.class), main).setup();
        launcher = launcherController.get();
        ListView albums = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        CharSequence label = app.getPackageManager().getActivityInfo(new ComponentName(app, screenClass), 0).loadLabel(app.getPackageManager());
        int row = 0;
        while (!label.toString().equals(albums.getItemAtPosition(row).toString())) {
            row++;
        }
        albums.performItemClick(null, row, row);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());

        screenController = Robolectric.buildActivity(screenClass, open).setup();
        screen = screenController.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expectedTitles().size());
        layOut();
    }

    @After
    public void closeAndStopServices() {
        // Receivers left registered would outlive the test in the shared LocalBroadcastManager.
        screenController.pause().stop().destroy();
        launcherController.pause().stop().destroy();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /** The album's titles, each playlist entry replaced by the tracks the stand-in server lists for it. */
    private List<String> expectedTitles() {
        String name = screenClass.getSimpleName();
        String[] files = array(name + "_track_files"), titles = array(name + "_track_titles"), types = array(name + "_track_types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("playlist")) {
                String m3u = files[i].substring(files[i].lastIndexOf('/') + 1).replace(".m3u", "");
                expected.add(m3u + " part 1");
                expected.add(m3u + " part 2");
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    /** The first row of a track type, or -1. */
    private int rowOf(String type) {
        String name = screenClass.getSimpleName();
        String[] types = array(name + "_track_types"), titles = array(name + "_track_titles");
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                return expectedTitles().indexOf(titles[i]);
            }
        }
        return -1;
    }

    /** Runs the main looper and hands every started service its intent, as Android would, until done. */
    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, ++startId);
            } else if (done.getAsBoolean()) {
                return;
            } else {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    private ServiceController<? extends Service> service(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            services.put(className, controller);
        }
        return controller;
    }

    private void layOut() {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    private View row(int position) {
        list.scrollToPosition(position);
        layOut();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump(() -> true);
    }

    /** The options menu as the action bar builds it; selects the item with that id. */
    private Menu menu(int selectId) throws Exception {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        if (selectId != 0) {
            screen.onOptionsItemSelected(menu.findItem(selectId));
            pump(() -> true);
        }
        return menu;
    }

    /** Long-presses a row and picks the context-menu entry of that group, as the window does. */
    private boolean contextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                pump(() -> true);
                return true;
            }
        }
        return false;
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        pump(player::isPlaying);
    }

    private Dialog trackInfo(int position) throws Exception {
        // Android prepares a managed dialog on every show, Robolectric only when it creates one:
        // a fresh one is prepared as Android would prepare the old one.
        screen.removeDialog(2);
        assertTrue(contextMenu(position, 6));
        pump(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListShowsTheAlbumsTracks() {
        List<String> expected = expectedTitles();
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveTheService() throws Exception {
        play(0);
        assertEquals(expectedTitles().get(0), player.getCurrentItem().title);
        assertEquals(expectedTitles().get(0), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(player.isPlaying());

        click(R.id.next);
        pump(player::isPlaying);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(expectedTitles().get(1), text(R.id.track_title));
        click(R.id.prev);
        pump(player::isPlaying);
        assertEquals(0, player.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump(() -> true);
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        play(0);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(menu(0).findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(menu(0).findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAnAssetTrackAndALiveStream() throws Exception {
        int asset = rowOf("asset"), live = rowOf("live");
        if (asset >= 0) {
            Dialog dialog = trackInfo(asset);
            assertEquals(expectedTitles().get(asset), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.cancel();
        }
        if (live >= 0) {
            Dialog dialog = trackInfo(live);
            String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 16)));
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingForPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(contextMenu(0, 1));
        // Writing settings is asked for on the system's screen, then the storage permission.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both granted, notification and alarm sounds are set at once.
        assertTrue(contextMenu(0, 2));
        assertTrue(contextMenu(0, 3));
        pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        int live = rowOf("live");
        if (live >= 0) {
            assertTrue(contextMenu(live, 3));
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        int track = Math.max(rowOf("remote"), 0);
        assertTrue(contextMenu(track, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(expectedTitles().get(track)));

        // From the menu, what the service plays, with its address when it is on the network.
        play(track);
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        AudioItem playing = player.getCurrentItem();
        assertEquals(screen.getString(R.string.listening_to, playing.title) + (playing.hasShareableUri() ? " " + playing.uri : ""),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToTheCurrentTrackAndStop() throws Exception {
        play(0);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void refreshExpandsTheAlbumAgain() throws Exception {
        boolean expands = Arrays.asList(array(screenClass.getSimpleName() + "_track_types")).contains("playlist");
        Menu menu = menu(0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (!expands) {
            assertNull(refresh);
            return;
        }
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        pump(() -> refresh.getActionView() == null);
        assertEquals(expectedTitles().size(), list.getAdapter().getItemCount());
    }

    @Test
    public void upReturnsToTheLauncher() {
        MenuItem home = new MenuBuilder(screen).add(0, android.R.id.home, 0, "");
        screen.onOptionsItemSelected(home);
        assertEquals(launcher.getClass().getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noItemOrABadStatusPageGivesNoStats() throws Exception {
        // A progress dialog restored without the track it was fetching for is taken down again.
        screen.showDialog(3);
        assertNotNull(shadowOf(screen).getDialogById(3));
        pump(() -> true);
        assertNull(shadowOf(screen).getDialogById(3));

        int live = rowOf("live");
        if (live < 0) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        List<String> asked = new ArrayList<>();
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            AudioItem stream = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(live);
            stream.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
            Dialog dialog = trackInfo(live);
            assertEquals(stream.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.cancel();
            // That stream's page is not asked for again.
            trackInfo(live);
            assertEquals(Arrays.asList("/7.html"), asked);
        } finally {
            server.stop(0);
        }
    }
}
