package com.melrovo.sholawatremik.albumremikterpoular;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss, for example 75000 as "1:15".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
