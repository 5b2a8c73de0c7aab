/*
 * Holds the episode list and a cursor into it. getItem and getCurrentItem return null instead of
 * throwing for an out-of-range index. isSamePlaylist compares the owner fields, then the items in
 * order.
 */
package com.ixlerel.dev5820.app63058;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes with the one AudioService is at; the service keeps the index and state.
 */
public class Playlist {
    public final List<AudioItem> items = new ArrayList<>();
    /**
     * The screen that made the list, and an id that its episode screen's class name contains.
     */
    public String ownerClassName;
    public String ownerId;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Stays -1 until setCurrentIndex is called. setCurrentIndex does no range check, so any value
     * can be stored, and getCurrentItem then returns null for it.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when index is out of range.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when no item is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Same owner and the same episodes in the same order, so a list read again from the feed
     * matches the one the service holds.
     */
    public boolean isSamePlaylist(final Playlist other) {
        if (other == this) {
            return true;
        }
        // Checking the size first guarantees that the loop below can index other.items at every i.
        // playbackState and currentIndex take no part in the comparison.
        if (other == null || other.size() != size() || !equal(ownerClassName, other.ownerClassName) || !equal(ownerId, other.ownerId)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(final String a, final String b) {
        // Null-tolerant equality: two nulls are equal, and a null and a non-null are not.
        return a == null ? b == null : a.equals(b);
    }
}
