/*
 * Stands up a one-thread-per-request HTTP server on a free loopback port that serves whatever
 * bytes the test puts in files, with the feed preloaded. It builds the app's real AudioService and
 * AudioCacheService and registers them for binding. It then feeds started-service intents to them
 * by hand, because Robolectric only records startService calls. Tests drive the main looper
 * through idle and waitFor while the feed fetch and downloads run on their own threads.
 * openEpisode must run before deliverStarted whenever intents for the two bound services are
 * pending, since those go to the audio and cache fields it sets; close resets the shared playlist
 * so the next test starts without one.
 */
package com.ixlerel.dev5820.app63058;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A feed and its audio files served from 127.0.0.1, the app's services built for real, and the
 * steps that join them as Android would: binds, started intents, the main looper.
 */
final class Harness implements AutoCloseable {
    /**
     * Fully qualified class name of the episode screen, compared with the component of the intent
     * that the list screen starts.
     */
    static final String EPISODE = "com.ixlerel.dev5820.app63058.Podcast_1577998788_e97b5fef2b_6420e48fda_Episode";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by request path, such as "/one.mp3"; a concurrent map because server threads read it
     * while the test thread may add files.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request, including ones answered 404, so a test can wait for a fetch that
     * fails.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * One-shot latch that holds back the second half of the slow path's body until the test or
     * close counts it down.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Volatile because the test sets it and the server threads read it; when null, no path is
     * slow.
     */
    volatile String slowPath;
    final HttpServer server;
    AudioService audio;
    AudioCacheService cache;
    FileDownloader downloader;

    Harness() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back, so parallel runs never
        // collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
            // A length of -1 sends headers with no body for a 404; otherwise the exact length is
            // declared, so a slow response stays open until its second half is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    // The slow path sends half, then waits for the test to open the gate.
                    final boolean slow = exchange.getRequestURI().getPath().equals(slowPath);
                    // For a 101-byte body the slow path writes 50 bytes, waits at the gate for up
                    // to 10 s, then writes the remaining 51.
                    out.write(body, 0, slow ? body.length / 2 : body.length);
                    out.flush();
                    if (slow) {
                        try {
                            gate.await(10, TimeUnit.SECONDS);
                        } catch (final InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    }
                }
            }
            exchange.close();
        });
        server.start();
        // The feed is built only after create has bound the port, since every enclosure URL embeds
        // it.
        files.put("/feed.xml", feed().getBytes(StandardCharsets.UTF_8));
    }

    String url(final String path) {
        // The feed and the media-player setups in the tests use the same string, so their URLs
        // must match exactly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Three episodes: the second has a date a day old and half an hour, the third no
     * description.
     */
    String feed() {
        // The first and third items carry no pubDate; the durations 1:02:03, 30:00 and 45 give the
        // tests an hours, a minutes and a bare-seconds case.
        return "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<item><title>First</title><description>About one</description><enclosure url=\"" + url("/one.mp3") + "\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><title>Second</title><description>About two</description><pubDate>" + Rfc822.DAY_AGO + "</pubDate><enclosure url=\"" + url("/two.mp3") + "\" type=\"audio/mpeg\"/><itunes:duration>30:00</itunes:duration></item>"
                + "<item><title>Third</title><enclosure url=\"" + url("/three.mp3") + "\" type=\"audio/mpeg\"/><itunes:duration>45</itunes:duration></item>"
                + "</channel></rss>";
    }

    /**
     * The list screen on the served feed, once its episodes are in.
     */
    ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda> startList() {
        final Intent intent = new Intent(app, Podcast_1577998788_e97b5fef2b_6420e48fda.class);
        intent.putExtra(Podcast_1577998788_e97b5fef2b_6420e48fda.EXTRA_FEED_URL, url("/feed.xml"));
        final ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda> controller = Robolectric.buildActivity(Podcast_1577998788_e97b5fef2b_6420e48fda.class, intent).setup();
        // The feed is fetched off the main thread; the shared playlist turning non-null marks it
        // parsed, and the idle afterwards runs the UI updates posted back to the main looper.
        waitFor(() -> Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.getPlaylist() != null);
        idle();
        return controller;
    }

    /**
     * The episode screen at index, bound to the real AudioService and AudioCacheService.
     */
    ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda_Episode> openEpisode(final int index) {
        // Both services are registered before the screen is set up, so any bind it makes while
        // being created and started is answered by these instances.
        audio = bindable(AudioService.class, "com.ixlerel.dev5820.app63058.audio.action.START");
        cache = bindable(AudioCacheService.class, "com.ixlerel.dev5820.app63058.AudioCache.action.START");
        final Intent intent = new Intent(app, Podcast_1577998788_e97b5fef2b_6420e48fda_Episode.class).putExtra("TRACK_INDEX", index);
        final ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda_Episode> controller = Robolectric.buildActivity(Podcast_1577998788_e97b5fef2b_6420e48fda_Episode.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * The component name and binder are tied to an intent carrying this action and component, so a
     * bind built any other way gets no binder.
     */
    private <T extends Service> T bindable(final Class<T> type, final String action) {
        final T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /**
     * Hands the intents started so far to their real services, as Android would; those started
     * meanwhile wait for the next call.
     */
    void deliverStarted() {
        // The queue is drained into a list first, so an intent a service starts while handling one
        // of these stays queued for the next call, as the class comment promises.
        final java.util.List<Intent> started = new java.util.ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            started.add(intent);
        }
        for (final Intent intent : started) {
            final String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                // Every intent gets startId 1; the flags are 0.
                audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is treated as a FileDownloader start, built once and reused
                // for later downloads.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent lets main-looper work from one start finish before the next
            // intent is handled.
            idle();
        }
    }

    /**
     * The context menu that a long press on the episode screen's buttons opens.
     */
    Menu contextMenu(final Activity episode) {
        // A fresh builder on every call, so the items reflect the screen's state at the time of
        // the call.
        final ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    void select(final Activity episode, final int contextItem) {
        // Any service the item starts is delivered straight away, and the looper then runs what
        // that delivery posted.
        episode.onContextItemSelected(contextMenu(episode).findItem(contextItem));
        deliverStarted();
        idle();
    }

    static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs every task due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper until condition holds; other threads (the feed, downloads) go on.
     */
    static void waitFor(final BooleanSupplier condition) {
        // Wall-clock deadline of 10 s, since the awaited work runs on real threads, not on the
        // looper's clock.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs only the tasks already due without moving the clock; the 5 ms sleep gives the
            // fetch or download thread time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        // Opening the gate first releases any handler still waiting on the slow path, so no server
        // thread is left blocked.
        gate.countDown();
        server.stop(0);
        // The playlist is static, so a leftover one would make the next test's startList return
        // before its own feed loads.
        Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.setPlaylist(null);
    }

    static final class Rfc822 {
        /**
         * The pubDate is formatted in a US-locale RFC 822 pattern, 86,400,000 ms (24 hours) before
         * the class is loaded.
         */
        static final String DAY_AGO = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - 86400000L));
    }
}
