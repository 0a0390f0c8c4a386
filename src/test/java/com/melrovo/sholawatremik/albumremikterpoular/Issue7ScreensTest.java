package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Audio306516, Audio327202 and Audio327228 do otherwise than the other album screens: their
 * own track-info callbacks over the shared tasks, the helper 327228 is joined with, and the
 * autoplay gate mended to isStopped.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue7ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private AudioService player;
    private Activity screen;
    private RecyclerView list;

    @Before
    public void bindThePlayer() throws Exception {
        StandInServer.start();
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

    private void open(Intent intent, int tracks) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    /** Runs the main looper and hands every started service its intent, until done. */
    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, 1);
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

    /** Long-presses a row, picks "track info" and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        pump(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsADownloadableTracksTags() throws Exception {
        // 327228's downloadable tracks are the ones its playlist entry expands to.
        String[][] screens = {{"Audio306516", "3", "1", "audio/Audio306516.wav"}, {"Audio327202", "2", "1", "audio/Audio327202.wav"}, {"Audio327228", "3", "2", "audio/Audio327228-2.wav"}};
        for (String[] s : screens) {
            String uri = "http://localhost:18093/" + s[3];
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            open(new Intent().setClassName(app, getClass().getPackage().getName() + "." + s[0]), Integer.parseInt(s[1]));
            Dialog dialog = trackInfo(Integer.parseInt(s[2]));
            assertEquals(s[0], "Tag title", text(dialog, R.id.title_text));
            assertEquals("Tag artist", text(dialog, R.id.artist_text));
            assertEquals("Tag album", text(dialog, R.id.album_text));
            assertEquals("2001", text(dialog, R.id.year_text));
            dialog.cancel();
        }
    }

    @Test
    public void audio327228RecordsABadStatusPageThroughItsDialogListener() throws Exception {
        open(new Intent(app, Audio327228.class), 3);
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
            // The album holds no stream of its own; one of its tracks is made one.
            AudioItem stream = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1);
            stream.type = AudioItem.TrackType.LIVE;
            stream.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
            Dialog dialog = trackInfo(1);
            assertEquals(stream.title, text(dialog, R.id.title_text));
            assertEquals(stream.uri, ((Audio327228) screen).lastBadHtml);
            dialog.cancel();
            trackInfo(1);
            assertEquals(List.of("/7.html"), asked);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audio327228AutoPlaysTheTrackItWasOpenedForWhileThePlayerIsStopped() throws Exception {
        open(new Intent(app, Audio327228.class).putExtra("AutoPlayTrack", 2), 3);
        pump(player::isPlaying);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }
}
