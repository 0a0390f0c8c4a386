package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * The fields of a stream server's 7.html status line:
 * currentlisteners,status,peak,max,uniquelisteners,bitrate,songtitle. status is 1 while the
 * source is connected, 0 otherwise. empty() is one shared instance that the activities compare
 * by reference to mean "no stats".
 */
public class ParsedResult {
    private static final ParsedResult EMPTY = new ParsedResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ParsedResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ParsedResult empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server sends no title.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}
