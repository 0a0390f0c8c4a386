package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio367665, Audio368724 and Audio372481 do otherwise than the other album screens: the
 * owner and folder their playlist builders are mended to, their own file-tag callbacks over the
 * shared tasks, and the joined helpers ($16) that keep only a stream's bad status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue8ScreensTest {
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio367665.class, Audio368724.class, Audio372481.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private AudioService player;

    @Before
    public void bindThePlayer() throws Exception {
        StandInServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), player);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent()));
    }

    @Test
    public void eachListIsOwnedByItsScreenAndReadFromItsFolder() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            player.setPlaylist(null);
            open(screenClass);
            pump(() -> player.getPlaylist() != null);
            String number = screenClass.getSimpleName().substring("Audio".length());
            assertEquals(screenClass.getName(), player.getPlaylist().id);
            assertEquals(screenClass.getSimpleName() + "/playlist_788986_688754_" + number, player.getPlaylist().folder);
        }
    }

    @Test
    public void onlyAudio368724ShowsTheTagsOfAFile() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            AudioItem track = item(screen, 0);
            track.type = AudioItem.TrackType.REMOTE;
            track.uri = "http://localhost:18093/audio/" + screenClass.getSimpleName() + ".wav";
            DataSource source = DataSource.toDataSource(track.uri, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");

            Dialog dialog = trackInfo(screen, 0);
            boolean tags = screenClass == Audio368724.class;
            assertEquals(tags ? "Tagged tone" : track.title, text(dialog, R.id.title_text));
            assertEquals(tags ? "Tone maker" : null, text(dialog, R.id.artist_text));
            assertEquals(track.description, text(dialog, R.id.description_text));
            dialog.cancel();
        }
    }

    @Test
    public void aStreamThatCannotBeReachedIsNotKeptAsBad() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            int live = List.of(app.getResources().getStringArray(app.getResources().getIdentifier(
                    screenClass.getSimpleName() + "_track_types", "array", app.getPackageName()))).indexOf("live");
            item(screen, live).uri = "http://localhost:1/stream";
            Dialog dialog = trackInfo(screen, live);
            assertNull(text(dialog, R.id.shoutcast_text));
            assertNull(screen instanceof Audio367665 ? ((Audio367665) screen).lastHtml
                    : screen instanceof Audio368724 ? ((Audio368724) screen).lastBadHtml : ((Audio372481) screen).lastBadHtml);
            dialog.cancel();
        }
    }

    private Activity open(Class<? extends Activity> screenClass) throws Exception {
        Activity screen = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        return screen;
    }

    private static AudioItem item(Activity screen, int row) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Picks the row's track-info entry (context-menu group 6) and waits for the info dialog. */
    private Dialog trackInfo(Activity screen, int row) throws Exception {
        screen.onContextItemSelected(new MenuBuilder(screen).add(6, row, 0, ""));
        pump(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A dialog field's text, or null while it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Runs the main looper and hands every started service its intent, as Android would, until done. */
    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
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
