/*
 * Drives the episode screen through the bound AudioService: taps and menu items start intents,
 * Harness.deliverStarted hands them to the service, and advancing the main looper's clock lets the
 * shadow MediaPlayer finish preparing and play on. The tests read the service's playbackState,
 * trackIndex and position directly and compare them with the buttons, status text, seek bar and
 * menus. Each test starts from a loaded feed with the first episode open and the services bound.
 * The order click, deliver, advance matters, because the service only sees an intent once it is
 * delivered.
 */
package com.ixlerel.dev5820.app63058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * The episode screen playing through the real AudioService; Robolectric's MediaPlayer plays
 * each served episode for 10 s after 100 ms of preparing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Harness harness;
    private ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda_Episode> controller;
    private Podcast_1577998788_e97b5fef2b_6420e48fda_Episode episode;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        for (final String name : new String[]{"/one.mp3", "/two.mp3", "/three.mp3"}) {
            // Registers a 10,000 ms duration and a 100 ms preparation delay for each served URL,
            // so prepare completes on the looper's clock rather than at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.url(name)), new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        // The list is started first because it fills the shared playlist that the episode screen's
        // TRACK_INDEX points into.
        harness.startList();
        controller = harness.openEpisode(0);
        episode = controller.get();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private static void advance(final int millis) {
        // Moves the paused main looper's clock forward, which is what advances the shadow
        // MediaPlayer through preparing and playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String status() {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private boolean visible(final int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void playFirst() {
        episode.findViewById(R.id.play).performClick();
        // The click only starts an intent; the service stays idle until the harness delivers it.
        harness.deliverStarted();
        assertEquals(PlaybackState.Preparing, harness.audio.playbackState);
        // 200 ms covers the 100 ms preparation delay with room to spare, so the service reaches
        // Playing.
        advance(200);
        assertEquals(PlaybackState.Playing, harness.audio.playbackState);
    }

    @Test
    public void playStreamsThenPauseRewindSeekAndStopWork() {
        playFirst();
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("Streaming", status());

        advance(3000);
        final SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for 6,000 ms of
        // the 10,000 ms episode.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, harness.audio.getCurrentPosition());

        episode.findViewById(R.id.pause).performClick();
        harness.deliverStarted();
        assertEquals(PlaybackState.Paused, harness.audio.playbackState);
        assertTrue(visible(R.id.play));
        assertEquals("Paused", status());
        // After the pause the seek bar keeps the sought position rather than snapping back.
        assertEquals(6000, seekBar.getProgress());

        // Rewind acts on the bound service at once, so it needs only an idle and no delivery.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, harness.audio.getCurrentPosition());

        shadowOf(episode).clickMenuItem(R.id.stop);
        harness.deliverStarted();
        assertEquals(PlaybackState.Stopped, harness.audio.playbackState);
        assertTrue(visible(R.id.play));
    }

    @Test
    public void continuousPlaybackMovesOnAndGoToCurrentTrackReturnsToIt() {
        playFirst();
        // Playback began about 100 ms in, so 10,000 ms more passes the end of the 10-second track
        // and continuous playback loads index 1.
        advance(10000);
        assertEquals(1, harness.audio.trackIndex);
        assertEquals("Second", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // The second episode needs its own 100 ms of preparing before it plays.
        advance(200);
        assertEquals(PlaybackState.Playing, harness.audio.playbackState);

        final Toolbar toolbar = episode.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
        // Opening index 2 while index 1 plays makes the screen show a track other than the current
        // one, which is when the menu offers to go back.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        advance(20);
        assertEquals("Third", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Second", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadThenPlayModeChosenInPreferencesDownloadsOnPlay() {
        // Checks that the menu opens the preferences screen, then builds that screen separately
        // because Robolectric does not launch started activities.
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        final PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ((ListPreference) preferences.findPreference("playback_mode")).setValue("DOWNLOAD_AND_PLAY");

        // Downloading needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A full pause-stop-restart-resume cycle so the screen runs its restart path after the
        // mode change.
        controller.pause().stop().restart().resume();
        Harness.idle();
        // Clears the intents that the restart queued, so the next one read comes from the play
        // tap.
        harness.deliverStarted();
        episode.findViewById(R.id.play).performClick();
        final Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(harness.url("/one.mp3"), started.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI"));
        // Only the download is started; no AudioService start follows it.
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void contextMenuOffersPlaybackItemsByState() {
        Menu menu = harness.contextMenu(episode);
        // In the stopped state item 14 is offered and items 16 and 17 are not.
        assertNotNull(menu.findItem(14));
        assertNull(menu.findItem(16));
        assertNull(menu.findItem(17));

        harness.select(episode, 14);
        // 3,000 ms covers the 100 ms preparation, so the service is Playing when the menu is
        // rebuilt.
        advance(3000);
        assertEquals(PlaybackState.Playing, harness.audio.playbackState);
        menu = harness.contextMenu(episode);
        // While playing, item 14 disappears and item 17 appears; selecting item 16 then pauses.
        assertNull(menu.findItem(14));
        assertNotNull(menu.findItem(17));

        harness.select(episode, 16);
        assertEquals(PlaybackState.Paused, harness.audio.playbackState);
        menu = harness.contextMenu(episode);
        assertNull(menu.findItem(16));
        assertNotNull(menu.findItem(17));

        // Item 18 brings the seek bar back to 0, and item 17 stops, after which item 14 is offered
        // again.
        harness.select(episode, 18);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        harness.select(episode, 17);
        assertEquals(PlaybackState.Stopped, harness.audio.playbackState);
        assertNotNull(harness.contextMenu(episode).findItem(14));
    }

    @Test
    public void aLocalFilePlaysBeforeTheServicesConnectAndStopReleasesTheirBinds() throws IOException {
        final AudioItem item = new AudioItem();
        item.uri = File.createTempFile("local", ".mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(10000, 100));
        final Playlist local = new Playlist();
        local.items.add(item);
        Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.setPlaylist(local);
        // Both binds now fail, so the screen never gets a connection to either service.
        shadowOf(harness.app).declareComponentUnbindable(new ComponentName(harness.app, AudioService.class));
        shadowOf(harness.app).declareComponentUnbindable(new ComponentName(harness.app, AudioCacheService.class));
        // A fresh instance replaces the harness's bound service, so the delivered start intent
        // reaches a service the screen never bound.
        harness.audio = Robolectric.buildService(AudioService.class).create().get();
        final ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda_Episode> pending = Robolectric.buildActivity(
                Podcast_1577998788_e97b5fef2b_6420e48fda_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).setup();

        // Play works from the started intent alone, with no bound connection.
        pending.get().findViewById(R.id.play).performClick();
        harness.deliverStarted();
        advance(200);
        assertEquals(PlaybackState.Playing, harness.audio.playbackState);
        assertTrue(harness.audio.isPlayingLocalFile());

        // Neither bind ever connected; the stop releases both connections all the same.
        pending.pause().stop();
        assertEquals(2, shadowOf(harness.app).getUnboundServiceConnections().size());
    }

    @Test
    public void aPlayerErrorShowsTheErrorStatus() {
        // The shadow player raises this exception when given the first episode's URL, so the start
        // fails before any preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(harness.url("/one.mp3")), new IOException("unreadable"));
        episode.findViewById(R.id.play).performClick();
        harness.deliverStarted();
        assertEquals(PlaybackState.Stopped, harness.audio.playbackState);
        assertEquals("Error", status());
    }
}
