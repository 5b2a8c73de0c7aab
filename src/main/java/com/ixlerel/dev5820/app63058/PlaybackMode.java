/*
 * Stored in preferences by constant name and read back with valueOf.
 */
package com.ixlerel.dev5820.app63058;

/**
 * How Play fetches a remote episode that is not in the cache.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
