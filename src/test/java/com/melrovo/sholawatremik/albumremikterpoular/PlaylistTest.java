/*
 * Builds three-track playlists from the Audio306498 resource arrays with a chosen repeat mode. It
 * checks where next and previous move at the ends of the list, that a shuffle visits each track
 * once starting from the current one, and that an expander whose only entry is an unreachable
 * playlist builds null.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repeat and shuffle order that next/previous follow, and an expansion that cannot read its playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each call builds a separate playlist, so the shuffle test can keep an unshuffled copy to
     * compare against.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.repeatMode = repeatMode;
        return expander.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio306498_track_files,
                R.array.Audio306498_track_titles, R.array.Audio306498_track_descriptions, R.array.Audio306498_track_types).build();
    }

    @Test
    public void repeatModesDecideTheEnds() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        assertEquals(3, off.size());
        // On a fresh playlist the first manual next lands on index 0.
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat OFF, an automatic next from the last track returns false and stays on index
        // 2.
        assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 on an automatic advance, while a manual next still moves on to
        // 2.
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        Playlist copy = playlist(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(copy));
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Under OFF, next returns false at the end of the shuffle order; add failing would mean a
        // repeated track, and a final size of 3 means every track came up.
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void anUnreadablePlaylistEntryBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        // Port 1 on localhost cannot be reached, so the playlist entry cannot be read and build
        // returns null.
        expander.addTracks(new String[] {"http://localhost:1/none.m3u"}, new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"});
        assertNull(expander.build());
    }
}
