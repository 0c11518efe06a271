package com.mivorio.dev455392.app978224;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from
 * one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative positions show as 0:00 and partial seconds are dropped; for example 3,725,999
        // ms gives "1:02:05".
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
