package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio306503 and Audio306511 do otherwise than Audio306492 (AlbumScreenTest covers the rest):
 * their stream-info callback is the joined helper $16 that records a bad status page, and
 * Audio306511 shows a file's own tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue6ScreensTest {
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void aStreamWhoseStatusPageIsBadIsAskedOnceThroughTheJoinedHelper() throws Exception {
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
            // Their albums hold no live stream (AlbumScreenTest asks Audio306513's), so the remote row becomes one.
            for (Class<? extends Activity> screenClass : List.of(Audio306503.class, Audio306511.class)) {
                Activity screen = open(screenClass);
                AudioItem stream = item(screen, 1);
                stream.type = AudioItem.TrackType.LIVE;
                stream.uri = "http://localhost:" + server.getAddress().getPort() + "/" + screenClass.getSimpleName();
                asked.clear();
                Dialog dialog = trackInfo(screen, 1);
                assertEquals(stream.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.cancel();
                trackInfo(screen, 1);
                assertEquals(screenClass.getSimpleName(), List.of("/7.html"), asked);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audio306511ShowsTheTagsOfAFile() throws Exception {
        Activity screen = open(Audio306511.class);
        AudioItem remote = item(screen, 1);
        DataSource source = DataSource.toDataSource(remote.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Tagged tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2001", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(remote.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    /** Opens a screen and waits for its list, handing started services their intents as Android would. */
    private Activity open(Class<? extends Activity> screenClass) throws Exception {
        StandInServer.start();
        if (!services.containsKey(AudioService.class.getName())) {
            Service player = Robolectric.buildService(AudioService.class).create().get();
            services.put(AudioService.class.getName(), player);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), player.onBind(new Intent()));
        }
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        return screen;
    }

    private AudioItem item(Activity screen, int row) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Picks the row's track-info entry (context-menu group 6) and waits for the info dialog. */
    private Dialog trackInfo(Activity screen, int row) throws Exception {
        screen.onContextItemSelected(new MenuBuilder(screen).add(6, row, 0, ""));
        pump(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                services.get(name).onStartCommand(intent, 0, 1);
            } else if (done.getAsBoolean()) {
                return;
            } else {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }
}
