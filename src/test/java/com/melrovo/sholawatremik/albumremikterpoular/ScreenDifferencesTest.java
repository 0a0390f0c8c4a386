package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the album screens do otherwise than one another (AlbumScreenTest covers what they share):
 * the file tags each shows, Audio306498's blinking time, Audio327228's autoplay gate, and the
 * stream helpers of Audio367665, Audio368724 and Audio372481 that keep only a bad status page.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDifferencesTest extends AlbumScreenHost {
    /** A dialog field's text, or null while it is hidden. */
    private static String text(Dialog dialog, int id) {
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
    public void trackInfoShowsAFilesTagsWhereItsScreenAsksForThem() throws Exception {
        // Audio306496 keeps the track's own title above the tags; Audio367665 and Audio372481 show no tags.
        for (Class<? extends Activity> screenClass : List.of(Audio306496.class, Audio306511.class, Audio306516.class,
                Audio327202.class, Audio327228.class, Audio368724.class, Audio367665.class, Audio372481.class)) {
            open(new Intent(app, screenClass));
            AudioItem track = item(0);
            track.type = AudioItem.TrackType.REMOTE;
            track.uri = "http://localhost:18093/audio/" + screenClass.getSimpleName() + ".wav";
            ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
            ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
            ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
            ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

            Dialog dialog = trackInfo(0);
            boolean tags = screenClass != Audio367665.class && screenClass != Audio372481.class;
            String name = screenClass.getSimpleName();
            assertEquals(name, tags && screenClass != Audio306496.class ? "Tag title" : track.title, text(dialog, R.id.title_text));
            assertEquals(name, tags ? "Tag artist" : null, text(dialog, R.id.artist_text));
            assertEquals(name, tags ? "Tag album" : null, text(dialog, R.id.album_text));
            assertEquals(name, tags ? "2001" : null, text(dialog, R.id.year_text));
            assertNull(name, text(dialog, R.id.shoutcast_text));
            assertEquals(name, track.description, text(dialog, R.id.description_text));
            dialog.cancel();
        }
    }

    @Test
    public void anAssetTracksInfoAskedForBeforeARecreateIsShownWhileTheAlbumLoadsAgain() throws Exception {
        // The albums with a playlist entry: the recreated screen has no playlist until it is loaded again.
        for (Class<? extends Activity> screenClass : List.of(Audio306492.class, Audio306497.class, Audio306511.class,
                Audio327228.class, Audio372481.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup();
            try {
                screen = controller.get();
                list = (RecyclerView) screen.findViewById(R.id.recycler);
                pump(() -> listed(screen));
                layOut();
                // The fetch for the asset track in row 0 is still running when the screen is recreated.
                List<Runnable> fetches = new ArrayList<>();
                ShadowPausedAsyncTask.overrideExecutor(fetches::add);
                assertTrue(contextMenu(0, 6));
                controller.recreate();
                screen = controller.get();
                // Android restores the progress dialog; Robolectric keeps no managed dialogs, so it is shown as restored.
                screen.showDialog(3);
                ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                fetches.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
                pump(() -> shadowOf(screen).getDialogById(3) == null);
                Dialog dialog = shadowOf(screen).getDialogById(2);
                assertTrue(screenClass.getSimpleName(), dialog != null && dialog.isShowing());
                assertEquals(expectedTitles().get(0), text(dialog, R.id.title_text));
            } finally {
                ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void audio372481ShowsItsSavedAlbumWhileAnotherAlbumPlays() throws Exception {
        // The first opening expands the album and saves it; later openings load the saved file.
        open(new Intent(app, Audio372481.class));
        open(new Intent(app, Audio306492.class));
        play(0);
        open(new Intent(app, Audio372481.class));
        assertEquals(Audio306492.class.getName(), player.getPlaylist().id);
    }

    @Test
    public void audio306498BlinksTheTimeOnlyWhilePaused() throws Exception {
        open(new Intent(app, Audio306498.class));
        play(1);
        assertFalse(timeBlinks());
        click(R.id.pause);
        assertTrue(timeBlinks());
        click(R.id.play);
        assertFalse(timeBlinks());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void audio327228AutoPlaysTheTrackItWasOpenedForWhileThePlayerIsStopped() throws Exception {
        open(new Intent(app, Audio327228.class).putExtra("AutoPlayTrack", 2));
        pump(player::isPlaying);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aStreamThatCannotBeReachedIsNotKeptAsBad() throws Exception {
        // AlbumScreenTest shows their helpers keep a bad status page; nothing else is kept.
        for (Class<? extends Activity> screenClass : List.of(Audio367665.class, Audio368724.class, Audio372481.class)) {
            open(new Intent(app, screenClass));
            int live = List.of(array(screenClass.getSimpleName() + "_track_types")).indexOf("live");
            item(live).uri = "http://localhost:1/stream";
            Dialog dialog = trackInfo(live);
            assertNull(text(dialog, R.id.shoutcast_text));
            assertNull(screen instanceof Audio367665 ? ((Audio367665) screen).lastHtml
                    : screen instanceof Audio368724 ? ((Audio368724) screen).lastBadHtml : ((Audio372481) screen).lastBadHtml);
            dialog.cancel();
        }
    }
}
