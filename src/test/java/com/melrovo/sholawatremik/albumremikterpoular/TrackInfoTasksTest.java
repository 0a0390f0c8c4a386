/*
 * Runs the two track-info tasks end to end under Robolectric and checks the single result each run
 * delivers. Each run executes a task, waits for its background work, then drains the main looper
 * so the posted callback fires. The callback asserts it is on the main thread. The live-stream
 * test serves a status page from a local HTTP server, swapping the page between runs, then stops
 * the server to test an unreachable host.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks' rules the screens rest on: one result per run, on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<MetadataResult> results = new ArrayList<>();
    private final MetadataTask.MetadataCallback callback = result -> {
        assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
        results.add(result);
    };
    /**
     * The server handler reads this on its own thread at request time, so whatever is assigned
     * before a run is what that run receives.
     */
    private String page;

    private MetadataResult run(MetadataTask<String> task, String param) throws Exception {
        results.clear();
        task.execute(param);
        task.get(10, TimeUnit.SECONDS);
        // get() returns once the background work ends, but the callback runs on the main looper,
        // so idle() must drain it before the result count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void liveStreamInfoReadsTheStatusLineAndMarksOnlyABadPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // The six leading numbers map in order to the listener, status and bitrate fields;
            // everything after the sixth comma, comma included, becomes the title.
            page = "<html><body>3,1,7,32,2,128,Artist - Song, live</body></html>";
            ParsedResult parsed = run(new LiveStreamInfoTask(callback), stream).getParsedResult();
            assertEquals(3, parsed.currentListeners);
            assertEquals(1, parsed.status);
            assertEquals(7, parsed.peakListeners);
            assertEquals(32, parsed.maxListeners);
            assertEquals(2, parsed.uniqueListeners);
            assertEquals(128, parsed.bitrate);
            assertEquals("Artist - Song, live", parsed.getSongTitle());

            page = "<html><body>Server is down</body></html>";
            MetadataResult bad = run(new LiveStreamInfoTask(callback), stream);
            assertNull(bad.getParsedResult());
            assertEquals(stream, bad.getBadHtml());
        } finally {
            server.stop(0);
        }
        // With the server stopped, neither a parsed result nor a bad-page marker is set, which
        // distinguishes this case from a bad page.
        MetadataResult unreachable = run(new LiveStreamInfoTask(callback), stream);
        assertNull(unreachable.getParsedResult());
        assertNull(unreachable.getBadHtml());
    }

    @Test
    public void fileMetadataGivesATaglessResultForAFileItCannotRead() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
        // The exception on the same path makes the read fail, so the registered title "A" never
        // reaches the result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/a.mp3"), new IllegalArgumentException());
        MetadataResult result = run(new FileMetadataTask(callback), "/music/a.mp3");
        assertNull(result.getTitle());
        assertNull(result.getParsedResult());
    }
}
