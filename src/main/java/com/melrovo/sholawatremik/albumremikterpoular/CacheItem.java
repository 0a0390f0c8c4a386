package com.melrovo.sholawatremik.albumremikterpoular;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a track's download or playback, whether its file is
 * completely cached, and where that file is. Serializable, so the loader and saver can keep maps
 * in a file.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /**
     * True once the file at fileName holds the whole track.
     */
    public boolean cached;

    /**
     * Path of the cached file; empty until a download is started.
     */
    public String fileName = "";

    /**
     * Stored playback position; reset to 0 to play the track from the start.
     */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
