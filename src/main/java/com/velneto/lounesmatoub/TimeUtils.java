package com.velneto.lounesmatoub;

public final class TimeUtils {
    private TimeUtils() {
    }

    /** Formats a time in milliseconds as "m:ss". */
    public static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
