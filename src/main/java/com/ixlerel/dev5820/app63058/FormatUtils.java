/*
 * Turns durations and byte counts into display text. Times use Locale.US so digits stay ASCII,
 * while sizes use the platform's short file size format for the context.
 */
package com.ixlerel.dev5820.app63058;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatSeconds(final int seconds) {
        // Example: 3725 s gives hours 1, minutes 2 and secs 5, so "1:02:05". 125 s gives "2:05",
        // with minutes unpadded when there is no hour.
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        final int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatMillis(final int millis) {
        // Whole seconds only, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * Fills format's two placeholders with the downloaded and total sizes.
     */
    public static String formatByteProgress(final Context context, final long progressBytes, final long totalBytes, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatByteCount(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(final long bytes) {
        // Truncates: 1023 bytes gives 0 and 2047 gives 1.
        return (int) (bytes / 1024);
    }
}
