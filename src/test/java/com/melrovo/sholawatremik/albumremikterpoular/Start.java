/*
 * Starts the app under Robolectric the way Android would and prints and saves each screen it
 * shows. The launcher activity is resolved from the manifest and captured first. If an album is
 * named, its row is clicked and the intent the launcher started is replayed. The server and the
 * media durations are set up, and AudioService is created and wired in as the binder for
 * bindService. runServices then feeds started-service intents to one cached instance per class,
 * and the chosen track is clicked before the album screen is captured after five seconds of
 * main-looper time.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command: starts the app under Robolectric as Android would and prints and saves
 * (target/start-*.png) each screen it shows. Its name matches none of surefire's default
 * includes, so only an explicit run starts it:
 *   mvn test -Dtest=Start                              the launcher
 *   mvn test -Dtest=Start -Dalbum="Album 1" -Dtrack=2   then that album, playing its 2nd track
 * Here Robolectric is Android: the host creates the services the app starts or binds and hands
 * them their intents, and tells Robolectric's MediaPlayer how long each source plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class name, so every intent and the bind all reach the same service object.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcherInfo = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(launcherInfo.packageName, launcherInfo.name);
        // setup() takes the activity through create, start and resume.
        Activity launcher = Robolectric.buildActivity(Class.forName(launcherInfo.name).asSubclass(Activity.class), main).setup().get();
        show(launcher, "launcher");
        String album = System.getProperty("album");
        if (album == null || album.isEmpty()) {
            return;
        }
        // Expects the launcher's content view to have a ListView as its first child; any other
        // layout fails this cast.
        ListView albums = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // Compares each item's string form with the title; the first match wins.
        while (position < albums.getCount() && !album.equals(String.valueOf(albums.getItemAtPosition(position)))) {
            position++;
        }
        // When no item matches, position has run up to getCount(), e.g. 4 of 4.
        if (position == albums.getCount()) {
            throw new IllegalArgumentException("The launcher lists no album titled " + album);
        }
        albums.performItemClick(null, position, position);
        // Robolectric records the intent the click started instead of launching it, so it is
        // replayed below.
        Intent open = shadowOf(launcher).getNextStartedActivity();

        StandInServer.start();
        // Every data source reports 180000 ms (three minutes), so the track keeps playing through
        // the five seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Service player = service(app.getPackageName() + ".AudioService");
        // bindService from the album screen now returns this player's binder, the same instance
        // service() hands intents to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, player.getClass()), player.onBind(new Intent(app, player.getClass())));
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        // Delivers the intents the new screen started before the track list is used.
        runServices();
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // The property counts from 1: the default gives row 0 and -Dtrack=2 gives row 1.
        int track = Integer.getInteger("track", 1) - 1;
        tracks.scrollToPosition(track);
        // Scrolling alone creates no view holder; this layout pass does, without it
        // findViewHolderForAdapterPosition returns null.
        layOut(screen);
        tracks.findViewHolderForAdapterPosition(track).itemView.performClick();
        runServices();
        // Five seconds of main-looper time let playback advance before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        show(screen, "album");
    }

    /**
     * Gives each started service its intent, as Android would, until the app falls quiet.
     * Robolectric lists bind intents among them too; AudioService ignores its bind-only START.
     */
    private void runServices() throws Exception {
        // Stops after 10 empty checks in a row, at least 500 ms of sleeps; any delivered intent
        // resets the count.
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(50);
            } else {
                quiet = 0;
                // Every delivery uses flags 0 and start id 1.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            }
        }
    }

    private Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            // Created on first use, with onCreate run as Android does.
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    private static DisplayMetrics layOut(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // No real window lays out the decor view here, so it is measured exactly to the display
        // size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        return metrics;
    }

    private static void show(Activity activity, String name) throws Exception {
        DisplayMetrics metrics = layOut(activity);
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(android.R.id.content));
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        // Under NATIVE graphics mode this draw produces real pixels for the PNG.
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        // The path is relative to the working directory, under target.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** Prints the text of every shown TextView, in screen order. */
    private static void print(View view) {
        // A hidden view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Depth-first, children in index order, which gives the screen order the output follows.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
