package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part in the album-screen tests, as Android would play it: AudioService bound, every
 * started service handed its intent, screens opened and their list, menus and dialogs worked.
 */
abstract class AlbumScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> opened = new ArrayDeque<>();
    private int startId;
    AudioService player;
    Activity screen;
    RecyclerView list;

    @Before
    public void bindThePlayer() throws Exception {
        StandInServer.start();
        // The host's part: every source plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = (AudioService) service(AudioService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent()));
    }

    @After
    public void closeAndStopServices() {
        // Receivers left registered would outlive the test in the shared LocalBroadcastManager.
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /** Starts the activity the intent names; it is closed, last opened first, after the test. */
    Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.push(controller);
        return controller.get();
    }

    /** Opens an album screen and waits until its list shows all the album's tracks. */
    void open(Intent intent) throws Exception {
        screen = start(intent);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        pump(() -> listed(screen));
        layOut();
    }

    /** Whether that screen's list shows all the album's tracks. */
    boolean listed(Activity other) {
        RecyclerView recycler = (RecyclerView) other.findViewById(R.id.recycler);
        return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == expectedTitles().size();
    }

    /** The album's titles, each playlist entry replaced by the tracks the stand-in server lists for it. */
    List<String> expectedTitles() {
        String name = screen.getClass().getSimpleName();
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

    String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    /** Runs the main looper and hands every started service its intent, as Android would, until done. */
    void pump(BooleanSupplier done) throws Exception {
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

    void layOut() {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    View row(int position) {
        list.scrollToPosition(position);
        layOut();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump(() -> true);
    }

    void play(int position) throws Exception {
        row(position).performClick();
        pump(player::isPlaying);
    }

    /** Long-presses a row and picks the context-menu entry of that group, as the window does. */
    boolean contextMenu(int position, int group) throws Exception {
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

    Dialog trackInfo(int position) throws Exception {
        // Android prepares a managed dialog on every show, Robolectric only when it creates one:
        // a fresh one is prepared as Android would prepare the old one.
        screen.removeDialog(2);
        assertTrue(contextMenu(position, 6));
        pump(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }
}
