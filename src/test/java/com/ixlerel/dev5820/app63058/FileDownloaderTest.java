/*
 * Exercises FileDownloader directly. Each test calls onStartCommand with an intent naming a source
 * url and a target path. It collects the local broadcasts in arrival order and checks their
 * actions, extras and the resulting files. run() waits until a broadcast with the expected final
 * action arrives, idles the main looper, then returns the action suffixes so a test can compare
 * the whole sequence.
 */
package com.ixlerel.dev5820.app63058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FileDownloader on its own, started by intent, against files served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.ixlerel.dev5820.app63058.";
    private Harness harness;
    private FileDownloader downloader;
    private File directory;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        harness.files.put("/one.mp3", new byte[5000]);
        directory = Files.createTempDirectory("downloads").toFile();
        // Only create() is run. Commands are delivered by calling onStartCommand directly with
        // chosen start ids.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        // An intent without categories still matches a filter that has CATEGORY_DEFAULT, so this
        // does not narrow what is received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private Intent download(final String path, final File to) {
        return new Intent(harness.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", harness.url(path))
                .putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
    }

    /**
     * The short names of the broadcasts, once the last one is in.
     */
    private List<String> run(final Intent intent, final String last) {
        downloader.onStartCommand(intent, 0, 1);
        // Only the last broadcast is tested, so earlier broadcasts with the same action do not end
        // the wait.
        Harness.waitFor(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getAction().endsWith(last));
        Harness.idle();
        final List<String> names = new ArrayList<>();
        for (final Intent broadcast : broadcasts) {
            // For example, "...FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsToAFileAndToADirectory() throws Exception {
        final File file = new File(directory, "episode.mp3");
        // A 5000-byte body must give exactly one PROGRESS between DOWNLOADING and DOWNLOADED, and
        // that broadcast carries TOTAL_BYTES 5000.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(download("/one.mp3", file), "DOWNLOADED"));
        assertEquals(5000, file.length());
        assertEquals(5000, broadcasts.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), last().getStringExtra(PREFIX + "extra.TO_PATH"));

        broadcasts.clear();
        // When TO_PATH names a directory, the file is saved there under the url's last path
        // segment, one.mp3. DOWNLOADED reports that full path.
        run(download("/one.mp3", directory), "DOWNLOADED");
        assertEquals(new File(directory, "one.mp3").getAbsolutePath(), last().getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(5000, new File(directory, "one.mp3").length());
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        final File file = new File(directory, "kept.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // With OVERWRITE false and the target present, only DOWNLOADED is sent and the three bytes
        // stay. harness.requests stays 0.
        assertEquals(Arrays.asList("DOWNLOADED"), run(download("/one.mp3", file).putExtra(PREFIX + "extra.OVERWRITE", false), "DOWNLOADED"));
        assertEquals(3, file.length());
        assertEquals(0, harness.requests.get());
    }

    @Test
    public void anUnacceptableTypeOrAMissingFileIsAnError() {
        final Intent typed = download("/one.mp3", new File(directory, "a.mp3"))
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html", "AUDIO/MPEG")));
        run(typed, "ERROR");
        assertEquals("Unacceptable content-type.", last().getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(new File(directory, "a.mp3").exists());

        broadcasts.clear();
        run(download("/missing.mp3", new File(directory, "b.mp3")), "ERROR");
        assertEquals("HTTP 404 Not Found", last().getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // The error broadcast echoes the requested url, so a receiver can tell which download
        // failed.
        assertEquals(harness.url("/missing.mp3"), last().getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void aCancelForTheRunningUriCancelsIt() throws Exception {
        harness.slowPath = "/one.mp3";
        final File file = new File(directory, "c.mp3");
        // TIMESTAMP 5 stamps this download, and run returns as soon as DOWNLOADING arrives.
        run(download("/one.mp3", file).putExtra(PREFIX + "extra.TIMESTAMP", 5L), "DOWNLOADING");
        // The cancel intent names only the url. new Intent(cancel) keeps the stale stamp 4 off the
        // intent that is later sent with stamp 6.
        final Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL")
                .putExtra(PREFIX + "extra.FROM_URI", harness.url("/one.mp3"));
        // An earlier stamp is stale and leaves the download running.
        downloader.onStartCommand(new Intent(cancel).putExtra(PREFIX + "extra.TIMESTAMP", 4L), 0, 2);
        Harness.idle();
        // Still only DOWNLOADING: the stale cancel produced no broadcast.
        assertEquals(1, broadcasts.size());

        // The later stamp, 6, does cancel, and CANCELLED arrives as the second broadcast.
        assertEquals("CANCELLED", run(cancel.putExtra(PREFIX + "extra.TIMESTAMP", 6L), "CANCELLED").get(1));
        harness.gate.countDown();
        // After gate is counted down, exactly one more broadcast must come, and it must be
        // CANCELLED rather than PROGRESS or DOWNLOADED.
        Harness.waitFor(() -> broadcasts.size() == 3);
        // The sleep and idle give any stray fourth broadcast time to arrive, so the size check can
        // catch it.
        Thread.sleep(200);
        Harness.idle();
        assertEquals(broadcasts.toString(), 3, broadcasts.size());
        assertEquals(PREFIX + "FileDownloader.broadcast.CANCELLED", last().getAction());
        // The partial file must be gone.
        assertFalse(file.exists());
    }
}
