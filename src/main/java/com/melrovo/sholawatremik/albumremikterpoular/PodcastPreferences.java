package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are always streamed by the player: STREAM is the one player type there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
