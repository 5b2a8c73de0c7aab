/*
 * A mutable record for one uri. The uri is fixed at construction and state begins at NONE. The
 * other fields keep their defaults (0, null, false) until the owning service fills them.
 */
package com.ixlerel.dev5820.app63058;

import android.app.PendingIntent;
import android.content.Context;

/**
 * AudioCacheService's record of one episode uri.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        /**
         * From the cache_item_states array, which lists the labels in this enum's order.
         */
        public String getLabel(final Context context) {
            // The array must hold one label per constant, in ordinal order. Adding or reordering a
            // constant without the same change to the array gives the wrong label or an index out
            // of bounds.
            return context.getResources().getStringArray(R.array.cache_item_states)[ordinal()];
        }
    }

    public final String uri;
    public CacheItemState state = CacheItemState.NONE;
    /**
     * Where playback resumes, in milliseconds.
     */
    public int seekPosition;
    /**
     * The downloaded copy; null until a download finishes.
     */
    public String file;
    /**
     * Sent with the download to FileDownloader, so a later cancel can name it.
     */
    long timestamp;
    boolean autoplay;
    PendingIntent autoplayIntent;

    public CacheItem(final String uri) {
        this.uri = uri;
    }
}
