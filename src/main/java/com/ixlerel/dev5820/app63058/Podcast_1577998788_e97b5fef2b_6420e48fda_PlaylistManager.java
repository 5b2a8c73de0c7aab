/*
 * One static slot. setPlaylist replaces it and getPlaylist returns the latest list. It is null
 * until the list screen's first feed load succeeds, and again in any new process until then.
 */
package com.ixlerel.dev5820.app63058;

/**
 * Holds the list screen's playlist for the episode screen and for AudioService.
 */
public final class Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager {
    private static Playlist playlist;

    private Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager() {
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
    }
}
