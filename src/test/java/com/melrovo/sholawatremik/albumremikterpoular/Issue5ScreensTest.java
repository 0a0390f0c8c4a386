package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Audio306496 and Audio306498 do otherwise than the other album screens: the helper file
 * Audio306496 is joined with, and the mend of Audio306498's blinking time. (Audio306497's joined
 * Audio306497$16 is what AlbumScreenTest.noItemOrABadStatusPageGivesNoStats relies on.)
 */
@RunWith(RobolectricTestRunner.class)
public class Issue5ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private AudioService player;
    private Activity screen;

    @Before
    public void bindThePlayer() throws Exception {
        StandInServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = (AudioService) service(AudioService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent()));
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    private void open(Class<? extends Activity> screenClass, int tracks) throws Exception {
        screen = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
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

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row, picks "track info" and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        pump(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Whether the elapsed time is hidden at some moment of the next two seconds. */
    private boolean timeBlinks() {
        View time = screen.findViewById(R.id.time_current);
        boolean hidden = false;
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Test
    public void audio306496ShowsAFilesTagsThroughItsFileTrackInfoCallback() throws Exception {
        String remote = "http://localhost:18093/audio/Audio306496.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Makers");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open(Audio306496.class, 2);
        Dialog info = trackInfo(1);
        assertEquals("Remote tone", shown(info, R.id.title_text));
        assertEquals("Tone Makers", shown(info, R.id.artist_text));
        assertEquals("Tones", shown(info, R.id.album_text));
        assertEquals("2001", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio306496_track_descriptions)[1], shown(info, R.id.description_text));
    }

    @Test
    public void audio306498BlinksTheTimeOnlyWhilePaused() throws Exception {
        open(Audio306498.class, 3);
        row(1).performClick();
        pump(player::isPlaying);
        assertFalse(timeBlinks());
        screen.findViewById(R.id.pause).performClick();
        pump(player::isPaused);
        assertTrue(timeBlinks());
        screen.findViewById(R.id.play).performClick();
        pump(player::isPlaying);
        assertFalse(timeBlinks());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }
}
