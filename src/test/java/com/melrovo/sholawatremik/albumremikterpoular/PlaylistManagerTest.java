/*
 * Drives Audio306492_PlaylistManager by calling onHandleIntent directly on a service Robolectric
 * created, and reads the outcome from the local broadcasts it sends. A receiver registered before
 * each test appends every broadcast to the shared list, and run clears that list and reports only
 * the last broadcast's name and STATUS extra. The server is started once for the class. expand()
 * installs a shell playlist as the manager's static loaded playlist and asks for it to be saved.
 * That saved file is what the later LOAD intents in the same test read, so each test expands
 * before it loads.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio306492's playlist manager, started as Android starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts both hang off this dotted prefix. run cuts it plus "broadcast." away,
     * so a broadcast named PREFIX + "broadcast.PLAYLIST_SAVED" with no STATUS extra reads
     * "PLAYLIST_SAVED/null".
     */
    private static final String PREFIX = "com.melrovo.sholawatremik.albumremikterpoular.Audio306492.PlaylistManager.";
    /**
     * Extra keys use a prefix without the "Audio306492." segment that action names carry.
     */
    private static final String EXTRA = "com.melrovo.sholawatremik.albumremikterpoular.PlaylistManager.extra.";
    private static final String FILENAME = "Audio306492_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper; run clears it before each intent, so index 0 is
     * always that intent's first broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // LocalBroadcastManager delivers through a main-looper handler, which is why run idles the
        // looper before reading this list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through a manager created by Android, returning "broadcast/STATUS" of its last broadcast. */
    private String run(Audio306492_PlaylistManager manager, Intent intent) {
        broadcasts.clear();
        // Called on the test thread, so all of the manager's work is done when this returns; only
        // delivery of its broadcasts is still queued.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If the intent produced no broadcast, get(-1) throws and the test fails there.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + "/" + last.getStringExtra(EXTRA + "STATUS");
    }

    private static Audio306492_PlaylistManager create() {
        // create() runs onCreate as Android would before any intent reaches the service.
        return Robolectric.buildService(Audio306492_PlaylistManager.class).create().get();
    }

    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.path = "Audio306492/playlist_788986_688754_306492";
        shell.className = "com.melrovo.sholawatremik.albumremikterpoular.Audio306492";
        // The EXPAND action works on the static loaded playlist, so it must be set before the
        // intent runs; this also discards whatever an earlier test left loaded.
        Audio306492_PlaylistManager.setLoadedPlaylist(shell.build());
        // With SAVE_AFTER_EXPANDING, one intent yields PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // and run returns the latter.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio306492_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio306492_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio306492_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio306492_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsFreshStaleMissingAndCancelled() {
        Audio306492_PlaylistManager manager = create();
        assertTrue(Playlist.isExpandable(context, R.array.Audio306492_track_types, R.array.Audio306492_track_files));
        assertEquals("PLAYLIST_SAVED/null", run(manager, expand()));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audio306492_PlaylistManager.getLoadedPlaylist();
        // The m3u entry became the two tracks the server lists for it.
        assertEquals(5, expanded.size());
        assertEquals("http://localhost:18093/audio/Audio306492-2.wav", expanded.getUri(4));
        assertEquals("Audio306492 part 1", expanded.getItem(3).title);
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).type.isLiveStream() && expanded.getItem(1).isDownloadable());

        // A limit of 86400000 ms is one day; the file written moments ago is within it.
        assertEquals("PLAYLIST_LOADED/null", run(manager, load(86400000L)));
        Playlist loaded = Audio306492_PlaylistManager.getLoadedPlaylist();
        // Loading yields a new object whose contents match the expanded one.
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals("Audio306492/playlist_788986_688754_306492", loaded.folder);
        assertEquals(5, loaded.indexOf("http://localhost:18093/audio/Audio306492-2.wav") + 1);
        assertEquals(PlaylistStatus.FRESH, Audio306492_PlaylistManager.getStatus(manager));

        File file = context.getFileStreamPath(FILENAME);
        // Back-dated two days against the one-day limit, so the next load reports STALE instead of
        // loading.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED/STALE", run(manager, load(86400000L)));
        // With the file gone, the same load reports NOT_FOUND.
        assertTrue(file.delete());
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", run(manager, load(86400000L)));

        // A second manager, so the cancel flag does not touch the one used above.
        Audio306492_PlaylistManager cancelled = create();
        // CANCEL arrives through onStartCommand before the load, and the load then ends as an
        // ERROR broadcast.
        cancelled.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("ERROR/CANCELLED_LOADING", run(cancelled, load(86400000L)));
    }

    @Test
    public void ageLimitIsSkippedByZeroAndFutureFilesAreStale() throws Exception {
        Audio306492_PlaylistManager manager = create();
        run(manager, expand());
        File file = context.getFileStreamPath(FILENAME);
        // Thirty days old: newLoadIntent's intent still loads it, where load(86400000L) would
        // report STALE.
        file.setLastModified(System.currentTimeMillis() - 30 * 86400000L);
        assertEquals("PLAYLIST_LOADED/null", run(manager, Audio306492_PlaylistManager.newLoadIntent(context, FILENAME)));
        // An hour in the future also counts as STALE under a one-day limit, even though its age is
        // negative.
        file.setLastModified(System.currentTimeMillis() + 3600000L);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", run(manager, load(86400000L)));
    }

    @Test
    public void errorPaths() throws Exception {
        Audio306492_PlaylistManager manager = create();
        // Overwrites the saved playlist with text that cannot be parsed.
        try (FileWriter writer = new FileWriter(context.getFileStreamPath(FILENAME))) {
            writer.write("not a playlist");
        }
        // A file that is no playlist fails without an exception: ERROR_LOADING, so a later load runs.
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", run(manager, load(0L)));
        // The failed load clears the loading state, which lets the next load run.
        assertFalse(Audio306492_PlaylistManager.isLoading(manager));
        // Expanding rewrites the file with a valid playlist, so the same load(0L) now succeeds.
        run(manager, expand());
        assertEquals("PLAYLIST_LOADED/null", run(manager, load(0L)));

        // With no loaded playlist and no extras, EXPAND and SAVE each end in their own error
        // status.
        Audio306492_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR/ERROR_EXPANDING", run(manager, new Intent(PREFIX + "action.EXPAND")));
        assertEquals("ERROR/ERROR_SAVING", run(manager, new Intent(PREFIX + "action.SAVE")));
        // Audio306496's arrays hold no expandable entry.
        assertFalse(Playlist.isExpandable(context, R.array.Audio306496_track_types, R.array.Audio306496_track_files));
    }

    @Test
    public void cancelledExpandSendsOneError() {
        Audio306492_PlaylistManager cancelled = create();
        cancelled.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("ERROR/CANCELLED_EXPANDING", run(cancelled, expand()));
        // A cancelled expansion sends only the error, with neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED before it.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio306492_PlaylistManager.getStatus(cancelled));
    }
}
