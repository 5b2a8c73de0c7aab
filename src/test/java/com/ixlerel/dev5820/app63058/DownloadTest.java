/*
 * Drives the episode screen for the first list entry against a 50000-byte file served by Harness.
 * It checks status text, context menu items, cache state and files. setUp records every change of
 * the status TextView, so a test can check the sequence of messages and not only the last one.
 * Harness.waitFor polls for conditions that background downloads make true.
 */
package com.ixlerel.dev5820.app63058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlerel.dev5820.app63058.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The episode screen's downloads through the real AudioCacheService and FileDownloader.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Harness harness;
    private ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda_Episode> controller;
    private Podcast_1577998788_e97b5fef2b_6420e48fda_Episode episode;
    private String uri;
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        harness.files.put("/one.mp3", new byte[50000]);
        uri = harness.url("/one.mp3");
        harness.startList();
        controller = harness.openEpisode(0);
        episode = controller.get();
        harness.deliverStarted();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every change is kept, so short-lived texts such as Queued and the progress lines
                // can be checked after the download has finished.
                statuses.add(s.toString());
            }
        });
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private String status() {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private void downloadFromMenu() {
        shadowOf(episode).clickMenuItem(R.id.download);
        harness.deliverStarted();
        // Returns only once the status reads Downloaded, so callers can check the finished file.
        Harness.waitFor(() -> status().equals("Downloaded"));
    }

    @Test
    public void downloadShowsProgressThenDownloadedAndDeleteRemovesIt() {
        downloadFromMenu();
        assertEquals("Queued", statuses.get(0));
        // At least one status must have been a progress text of the form "Downloading X of Y". The
        // whole list is printed on failure.
        assertTrue(statuses.toString(), statuses.stream().anyMatch(text -> text.matches("Downloading .+ of .+")));
        final File file = new File(harness.cache.getCachedFile(uri));
        assertEquals(50000, file.length());
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        // Selecting context item 19 must delete the file and the cache entry and show Deleted.
        harness.select(episode, 19);
        assertFalse(file.exists());
        assertEquals("Deleted", status());
        assertFalse(harness.cache.isCached(uri));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        // With slowPath on this file, the test can cancel while the status still reads Downloading
        // and release the transfer afterwards through gate.
        harness.slowPath = "/one.mp3";
        shadowOf(episode).clickMenuItem(R.id.download);
        harness.deliverStarted();
        Harness.waitFor(() -> status().equals("Downloading"));
        // While downloading, the context menu must offer item 13 and not item 12; after the
        // cancel, item 12 is back.
        assertNotNull(harness.contextMenu(episode).findItem(13));
        assertNull(harness.contextMenu(episode).findItem(12));

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        harness.deliverStarted();
        // The screen shows Cancelled as soon as the cancel is handled, before gate is released.
        // The cache must still end CANCELLED and uncached after that.
        assertEquals("Cancelled", status());
        harness.gate.countDown();
        Harness.waitFor(() -> harness.cache.getStatus(uri) == CacheItem.CacheItemState.CANCELLED);
        assertFalse(harness.cache.isCached(uri));
        assertNotNull(harness.contextMenu(episode).findItem(12));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        final Menu menu = harness.contextMenu(episode);
        assertNotNull(menu.findItem(11));
        assertNotNull(menu.findItem(12));
        assertNull(menu.findItem(19));

        // Item 11 is offered only before the episode is cached; the second menu check below
        // expects it gone.
        harness.select(episode, 11);
        Harness.waitFor(() -> harness.cache.isCached(uri));
        // The cached file's path is known only once isCached is true. Its ShadowMediaPlayer info
        // (10000 ms long, 100 ms to prepare) is therefore registered here, before deliverStarted.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.cache.getCachedFile(uri)), new ShadowMediaPlayer.MediaInfo(10000, 100));
        harness.deliverStarted();
        // 200 ms of main-looper time covers the 100 ms preparation delay, so the player can reach
        // Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PlaybackState.Playing, harness.audio.playbackState);
        // Playback must come from the downloaded file, not from a stream of the uri.
        assertTrue(harness.audio.isPlayingLocalFile());
        assertEquals("Downloaded", status());

        final Menu cached = harness.contextMenu(episode);
        assertNull(cached.findItem(11));
        assertNull(cached.findItem(14));
        assertNotNull(cached.findItem(16));
        assertNotNull(cached.findItem(19));
    }

    @Test
    public void anUnreachableEpisodeShowsTheError() {
        // With the file gone, the status must read "Error: " followed by the HTTP code and reason.
        harness.files.remove("/one.mp3");
        shadowOf(episode).clickMenuItem(R.id.download);
        harness.deliverStarted();
        Harness.waitFor(() -> harness.cache.getStatus(uri) == CacheItem.CacheItemState.ERROR);
        // Runs pending main-thread work, so the status text is up to date when it is read.
        Harness.idle();
        assertEquals("Error: HTTP 404 Not Found", status());
    }

    @Test
    public void downloadsAndSeekPositionsSurviveARestart() {
        downloadFromMenu();
        final SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 4000 ms, since fromUser is true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        // Pausing and stopping the screen must leave the cache on disk. The fresh service below
        // knows nothing of the uri until both files are loaded.
        controller.pause().stop();

        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.isCached(uri));
        restarted.loadSharedCacheFile("audio_cache.dat");
        restarted.loadCacheFile("Podcast_1577998788_e97b5fef2b_6420e48fda_cache.dat");
        assertTrue(restarted.isCached(uri));
        assertEquals(4000, restarted.getSeekPosition(uri));
    }
}
