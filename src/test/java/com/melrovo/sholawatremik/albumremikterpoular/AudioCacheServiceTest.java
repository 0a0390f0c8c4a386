/*
 * Starts AudioCacheService with action intents against a local HTTP server that serves a normal
 * file, a slow file and an HTML page. Any service the cache starts is taken from the application's
 * started-service queue and run by pump, which keeps one controller per class in helpers and then
 * idles the main looper so replies are delivered. Downloads run off the main thread, so runUntil
 * repeats pump and checks a condition until it holds or about ten seconds pass. The release latch
 * holds back the slow response until a test or tearDown counts it down. tearDown clears the cache
 * registrations for both file names so a test does not carry registrations into the next.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService started by its intents, with the services it starts run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions and extras.
     */
    private static final String P = "com.melrovo.sholawatremik.albumremikterpoular.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One countdown frees every slow response; tearDown counts it down too, so no handler stays
     * blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keyed by class name in pump; the save test adds its own "saver" entry.
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws IOException {
        // Mounted external storage is required for files to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", true));
        server.createContext("/page.html", ex -> send(ex, "text/html", false));
        server.start();
        // Only onCreate runs here; each start call supplies its own intent.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        cache.destroy();
        // Helper services are destroyed along with the cache.
        helpers.values().forEach(ServiceController::destroy);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other_cache.dat", null);
        // Releasing before stopping the server lets a handler waiting on the latch finish its
        // response.
        release.countDown();
        server.stop(0);
    }

    /** 20000 bytes; a slow one sends half, then waits for release. */
    private void send(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The full 20000-byte length is declared up front, so the client knows the size while only
        // half has arrived.
        ex.sendResponseHeaders(200, 20000);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(new byte[10000]);
            // The flush makes the first half reach the client, which lets the item reach
            // DOWNLOADING while the rest is held.
            out.flush();
            // The await's result is ignored: after ten seconds the second half is sent anyway.
            if (slow) release.await(10, TimeUnit.SECONDS);
            out.write(new byte[10000]);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService service() {
        return cache.get();
    }

    private void start(String action, String uri) {
        // For example, start("DELETE", uri) sends P + "AudioCache.action.DELETE" with the URI in
        // the FROM_URI extra.
        cache.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
    }

    /** Starts what was started, one instance per service class, and delivers the main thread's work. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Intent next;
        // Services started while handling earlier ones are queued too, so the loop runs until the
        // queue is empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (!helpers.containsKey(name)) {
                // The class is loaded by name and created once; later intents for the same class
                // reuse that instance.
                helpers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            helpers.get(name).withIntent(next).startCommand(0, 1);
        }
        // Replies posted to the main thread are delivered only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        // 1000 rounds with a 10 ms sleep give about ten seconds, plus the time spent pumping.
        for (int i = 0; i < 1000; i++) {
            pump();
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private CacheItem.CacheState state(String uri) {
        // An item that was never added still returns a state, NONE, as the last test shows.
        return service().getCacheItem(uri).state;
    }

    private String download(String uri) throws Exception {
        start("DOWNLOAD", uri);
        runUntil(() -> service().isCached(uri));
        return service().getFilePath(uri);
    }

    @Test
    public void downloadCachesTheFile() throws Exception {
        String uri = url("/song.mp3");
        File file = new File(download(uri));
        // 20000 bytes means both halves of the response were stored.
        assertEquals(20000, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
        // The foreground notification is dropped once the download ends.
        assertTrue(shadowOf(service()).isForegroundStopped());

        // Asked again, it is found in the cache with no download and no notification held.
        start("DOWNLOAD", uri);
        // A second request for a cached file only marks it READY and starts nothing.
        assertEquals(CacheItem.CacheState.READY, state(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = url("/slow.mp3");
        start("DOWNLOAD", uri);
        // The slow file reaches DOWNLOADING once its first half has arrived.
        runUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);
        service().cancelDownload(uri);
        // The cancel is delivered before the rest of the body is released.
        pump();
        release.countDown();
        runUntil(() -> state(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(service().isCached(uri));
        // The partial file is removed, leaving the cache directory empty.
        assertEquals(0, new File(service().getFilePath(uri)).getParentFile().list().length);
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void cancelAfterSwitchingFilesReleasesTheDownload() throws Exception {
        String uri = url("/slow.mp3");
        // The download is recorded in audio_cache.dat's map before the switch.
        service().setActiveFile("audio_cache.dat");
        start("DOWNLOAD", uri);
        runUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);
        service().cancelDownload(uri);
        pump();
        // The new file's map does not hold the key when the cancel comes back.
        service().setActiveFile("other_cache.dat");
        release.countDown();
        // Finishing is judged by the foreground notification being dropped, since the item's state
        // now belongs to another map.
        runUntil(() -> shadowOf(service()).isForegroundStopped());

        // Asked again, it is downloaded again.
        start("DOWNLOAD", uri);
        // A fresh request starts a download service again, so the URI is no longer held as in
        // progress.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/song.mp3");
        File file = new File(download(uri));
        start("DELETE", uri);
        runUntil(() -> !service().isCached(uri));
        assertFalse(file.exists());
        // After deletion the item stays known but READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, state(uri));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        String uri = url("/song.mp3");
        // The state is set directly, with no download, so only the saved map carries it.
        service().setItemState(uri, CacheItem.CacheState.PAUSED);
        cache.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 1);
        // The save runs in another service, so the test waits for the file.
        runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: nothing registered, a new service that a screen binds and points at the file.
        cache.destroy();
        // Clearing the registration leaves the new service nothing but the file to load from.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service().setActiveFile("audio_cache.dat");
        // Loading finishes asynchronously, hence the wait for the item.
        runUntil(() -> service().hasItem(uri));
        assertEquals(CacheItem.CacheState.PAUSED, state(uri));
    }

    @Test
    public void changeMadeDuringASaveIsSavedAgain() throws Exception {
        String uri = url("/song.mp3");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat");
        service().setItemState(uri, CacheItem.CacheState.PAUSED);
        cache.withIntent(save).startCommand(0, 1);
        // The saver writes the file; its reply waits on the main thread while the map changes.
        helpers.put("saver", Robolectric.buildService(AudioCacheSaver.class).create());
        helpers.get("saver").withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        while (!app.getFileStreamPath("audio_cache.dat").exists()) Thread.sleep(10);
        Thread.sleep(5);
        // The map changes after the save has begun but before its reply is delivered.
        service().setItemState(uri, CacheItem.CacheState.READY);
        // Only now is the saver's reply handled.
        shadowOf(Looper.getMainLooper()).idle();

        cache.withIntent(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 1);
        // Because the map changed after the save began, an only-if-changed save still starts the
        // saver.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        // The broadcasts are sent with the default category, so the filter needs it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // Not found, and an HTML page where audio was asked for.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            String uri = url(path);
            start("DOWNLOAD", uri);
            runUntil(() -> state(uri) == CacheItem.CacheState.ERROR);
            assertFalse(new File(service().getFilePath(uri)).exists());
        }
        // One error broadcast arrives for each failed download.
        assertEquals(2, errors.size());
        assertNotNull(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void unknownItemIsLeftAlone() throws Exception {
        String uri = url("/song.mp3");
        start("DELETE", uri);
        // Deleting and cancelling a URI that was never added starts no service.
        service().cancelDownload(uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service().hasItem(uri));
        assertEquals(CacheItem.CacheState.NONE, state(uri));
    }
}
