/*
 * Tries a fixed list of patterns in order and returns the first date that consumes the entire
 * trimmed text, or null.
 */
package com.ixlerel.dev5820.app63058;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 (RSS pubDate) and ISO 8601.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Null when no pattern reads the whole text.
     */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        for (final String pattern : PATTERNS) {
            // A new formatter is made per pattern and per call because SimpleDateFormat keeps
            // parse state. Locale.US lets English day and month names parse whatever the device
            // locale.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over.
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(trimmed, position);
            // The index check rejects partial matches. For "2021-03-04T05:06:07", yyyy-MM-dd would
            // stop at index 10, but the earlier yyyy-MM-dd'T'HH:mm:ss pattern has already read all
            // of it.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
