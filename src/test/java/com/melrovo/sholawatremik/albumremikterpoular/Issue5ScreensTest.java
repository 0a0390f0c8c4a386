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
 * What Audio306496, Audio306497 and Audio306498 do otherwise than the other album screens: the
 * helper files they are joined with, and the mends of their own behaviour.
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
        boolean r = screen.onContextItemSelected(menu.findItem(position));
        System.out.println("DEBUG selected " + r + " g=" + menu.findItem(position).getGroupId() + " latest=" + ShadowDialog.getLatestDialog() + " shown=" + ShadowDialog.getShownDialogs());
        pump(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void debugLive() throws Exception {
        open(Audio306498.class, 3);
        Dialog first = trackInfo(0);
        System.out.println("DEBUG asset title=" + text(first, R.id.title_text) + " desc=" + text(first, R.id.description_text));
        first.cancel();
        Dialog info = trackInfo(2);
        System.out.println("DEBUG same=" + (first == info) + " latest=" + ShadowDialog.getLatestDialog());
        System.out.println("DEBUG shoutcast=" + text(info, R.id.shoutcast_text) + " title=" + text(info, R.id.title_text) + " bad=" + ((Audio306498) screen).lastBadHtml);
    }
}
