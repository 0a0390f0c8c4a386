/*
 * Binds AudioService through its ServiceBinder and drives it with the same action intents the
 * album screens send. Setup gives every media source a one-second duration, registers a local
 * receiver that records five broadcast actions, and takes the service instance from the binder.
 * Tests build playlists with playlist(), send actions with send(), which also idles the main
 * looper, and read the recorded broadcasts through received(), which empties the list on each
 * call. finishTrack advances the looper's clock by exactly one track's length, which lets a track
 * end.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound through its ServiceBinder and driven by the intents the album screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.melrovo.sholawatremik.albumremikterpoular.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bind() {
        // The host's part: every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Five actions are registered: STATE_CHANGED and the four added in the loop.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The instance is reached through the binder's serviceReference rather than the
        // controller.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    private static Playlist playlist(String id, String... titles) {
        int n = titles.length;
        // At least one title is needed, since index 0 is always filled.
        String[] files = new String[n], types = new String[n];
        files[0] = "intro.wav";
        types[0] = "asset";
        for (int i = 1; i < n; i++) {
            files[i] = "http://localhost/track" + i + ".mp3";
            types[i] = "remote";
        }
        // Every playlist uses the same folder whatever its id.
        return new Playlist.PlaylistExpander(id, "Audio306492/playlist_788986_688754_306492").addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Callers pass -1 when the action is not about a particular track.
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, P + "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
            String action = intent.getAction().substring(P.length() + "broadcast.".length());
            String state = intent.getStringExtra(P + "extra.STATE");
            // State changes carry a STATE extra, so they appear as the state's name instead of
            // their action.
            list.add(state != null ? state : action);
        }
        // Clearing means each call sees only what arrived since the previous call.
        broadcasts.clear();
        return list;
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playsPausesSkipsAndStops() {
        Playlist list = playlist("album", "Intro", "Second", "Third");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A play for track 0 announces the title, then Preparing, the track change, and Playing,
        // in that order.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "Preparing", "TRACK_CHANGED", "Playing"), received());
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // The asset track does not count as streaming; the remote one at index 1 does.
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, list.playerState);
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Paused", "Playing"), received());

        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Second", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek is reported in the most recent broadcast's SEEK_POSITION extra.
        assertEquals(500, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // When stopped, no track is held and the position is reported as -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aFinishedTrackFollowsRepeatAndShuffleOrder() {
        Playlist list = playlist("album", "A", "B", "C", "D");
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // With repeat set to one track, the finished track starts again at the same index.
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order;
        // The shuffled order is read by stepping the playlist by hand from index 0 until next()
        // returns false.
        do {
            list.setCurrentIndex(0);
            list.shuffle();
            order = new ArrayList<>();
            while (list.next(Playlist.AdvanceReason.MANUAL)) {
                order.add(list.getCurrentIndex());
            }
        } while (order.equals(Arrays.asList(1, 2, 3)));
        // The index is reset so finished tracks walk the same order that was recorded.
        list.setCurrentIndex(0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            finishTrack();
            played.add(list.getCurrentIndex());
        }
        assertEquals(order, played);
        finishTrack();
        // With repeat off, finishing the last shuffled track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnreadableTrackStopsAndReportsAnError() {
        // Preparing the remote track at index 1 throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/track1.mp3"), new IOException("gone"));
        service.setPlaylist(playlist("album", "Intro", "Broken"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        // The failure ends in Stopped, followed by an ERROR broadcast.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "Preparing", "TRACK_CHANGED", "Stopped", "ERROR"), received());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() {
        service.setPlaylist(playlist("shown", "Intro"));
        Intent load = new Intent("load");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "saved");
        // The service fires this PendingIntent when the play names a playlist other than the
        // current one.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("load", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Nothing plays until the named playlist arrives.
        assertTrue(service.isStopped());

        // A loaded playlist whose id is not the one asked for is ignored.
        AudioService.onPlaylistLoaded(playlist("other", "Intro", "Other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        Playlist saved = playlist("saved", "Intro", "Saved");
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved, service.getPlaylist());
        assertEquals("Saved", service.getNowPlayingText());
        // The requested playlist replaces the current one, and its track 1 starts.
        assertTrue(service.isPlaying());
    }
}
