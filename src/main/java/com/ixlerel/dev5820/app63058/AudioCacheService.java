/*
 * Keeps a CacheItem per episode uri, holding its state, seek position, downloaded file path and
 * autoplay request; getItem creates these records when they are first needed. download asks the
 * FileDownloader service to fetch a uri into the podcasts folder and marks the record QUEUED. The
 * downloader's local broadcasts are matched back to records by their FROM_URI extra. They move a
 * record to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR and are re-sent as AudioCache broadcasts,
 * and a finished download starts playback when autoplay was asked. Records live only in memory:
 * saveState writes downloads and seek positions to properties files, and loadSharedCacheFile and
 * loadCacheFile read them back.
 */
package com.ixlerel.dev5820.app63058;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import com.ixlerel.dev5820.app63058.CacheItem.CacheItemState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps a record per episode uri (state, seek position, downloaded file), downloads through
 * FileDownloader and passes its broadcasts on as AudioCache broadcasts.
 */
public class AudioCacheService extends Service {
    /**
     * The running instance, so AudioService can find downloaded copies and mark what it plays
     * without binding.
     */
    static AudioCacheService running;

    /**
     * Keyed by episode uri. Records are never removed; deleting a download only clears its file.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The screen's own cache file, named by loadCacheFile; seek positions are saved there.
     */
    private String cacheFileName;

    /**
     * Registered in onCreate and unregistered in onDestroy, so only broadcasts that arrive while
     * the service lives update records.
     */
    private final BroadcastReceiver downloaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String uri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
            final CacheItem item = uri == null ? null : items.get(uri);
            // Downloads that this service did not ask for are not its business.
            if (item == null) {
                return;
            }
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING goes out as a STATUS_CHANGE broadcast; the other outcomes each go
                // out as their own AudioCache action.
                changeStatus(item, CacheItemState.DOWNLOADING);
            } else if ("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The path comes from the downloader's broadcast, not from the one computed in
                // download, and it is this path that isCached checks.
                item.file = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.TO_PATH");
                item.state = CacheItemState.DOWNLOADED;
                broadcast("com.ixlerel.dev5820.app63058.AudioCache.broadcast.DOWNLOADED", uri, null);
                // play clears autoplay, so a repeated DOWNLOADED broadcast for the same uri does
                // not play it twice.
                if (item.autoplay) {
                    play(item);
                }
            } else if ("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.CANCELLED".equals(action)) {
                item.state = CacheItemState.CANCELLED;
                broadcast("com.ixlerel.dev5820.app63058.AudioCache.broadcast.CANCELLED", uri, null);
            } else if ("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.ERROR".equals(action)) {
                item.state = CacheItemState.ERROR;
                broadcast("com.ixlerel.dev5820.app63058.AudioCache.broadcast.ERROR", uri, intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.ERROR_MESSAGE"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.ERROR");
        // Intents that carry the default category only match filters that list it, so it is added
        // here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    @Override
    public void onDestroy() {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        // Cleared only if the field still holds this instance, so tearing down an older instance
        // cannot unset a newer one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            final String uri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
            if ("com.ixlerel.dev5820.app63058.AudioCache.action.DOWNLOAD".equals(intent.getAction())) {
                // A start command never overwrites an existing copy. The PendingIntent extra, when
                // present, is what plays the episode once it is downloaded.
                download(uri, false, intent.getBooleanExtra("com.ixlerel.dev5820.app63058.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.ixlerel.dev5820.app63058.extra.AUTOPLAY_INTENT"));
            } else if ("com.ixlerel.dev5820.app63058.AudioCache.action.DELETE".equals(intent.getAction())) {
                delete(uri);
            }
        }
        // NOT_STICKY: if the process is killed, the system does not restart the service to redo
        // the command.
        return START_NOT_STICKY;
    }

    /**
     * The downloaded copy of uri, or null.
     */
    String getCachedFile(final String uri) {
        // Goes through isCached, so a record whose file has left the disk gives null.
        return isCached(uri) ? items.get(uri).file : null;
    }

    /**
     * Creates and stores a blank record on first use, so the setters add records for unknown uris
     * while the getters do not.
     */
    private CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        // Checks the disk every time, so a file deleted outside the service no longer counts as
        // cached.
        return item != null && item.file != null && new File(item.file).exists();
    }

    /**
     * NONE for a uri without a record.
     */
    public CacheItemState getStatus(final String uri) {
        final CacheItem item = items.get(uri);
        return item == null ? CacheItemState.NONE : item.state;
    }

    public void setStatus(final String uri, final CacheItemState state) {
        getItem(uri).state = state;
    }

    public int getSeekPosition(final String uri) {
        final CacheItem item = items.get(uri);
        // 0, the start of the track, for a uri never seen.
        return item == null ? 0 : item.seekPosition;
    }

    public void setSeekPosition(final String uri, final int position) {
        getItem(uri).seekPosition = position;
    }

    public void setSeekPositionAndStatus(final String uri, final int position, final CacheItemState state) {
        final CacheItem item = getItem(uri);
        item.seekPosition = position;
        item.state = state;
    }

    public boolean download(final String uri, final boolean autoplay) {
        return download(uri, false, autoplay, null);
    }

    /**
     * Queues uri with FileDownloader. False when it is already queued or downloading, or cannot
     * be started. A copy already in the cache is reported, and played with autoplay, instead.
     */
    public boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (uri == null || uri.length() == 0) {
            return false;
        }
        final CacheItem item = getItem(uri);
        // A request made while one is already in flight is refused before the autoplay settings
        // below are touched, so the pending request keeps its own.
        if (item.state == CacheItemState.QUEUED || item.state == CacheItemState.DOWNLOADING) {
            return false;
        }
        item.autoplay = autoplay;
        item.autoplayIntent = autoplayIntent;
        // With overwrite false, an existing copy short-circuits: ALREADY_IN_CACHE is broadcast,
        // the copy plays if asked, and true is returned without a download.
        if (!overwrite && isCached(uri)) {
            broadcast("com.ixlerel.dev5820.app63058.AudioCache.broadcast.ALREADY_IN_CACHE", uri, null);
            if (autoplay) {
                play(item);
            }
            return true;
        }
        // getExternalFilesDir gives null when shared storage is unavailable, and the podcasts
        // folder under internal files is used instead.
        File directory = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (directory == null) {
            directory = new File(getFilesDir(), Environment.DIRECTORY_PODCASTS);
        }
        directory.mkdirs();
        // The uri's hash keeps episodes whose urls end in the same file name apart.
        final File file = new File(directory, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null));
        // cancelDownload sends this same timestamp again for this uri.
        item.timestamp = System.currentTimeMillis();
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.TO_PATH", file.getAbsolutePath());
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.TIMESTAMP", item.timestamp);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.OVERWRITE", overwrite);
        // startService returns null when the service cannot be found; the state then stays as it
        // was, though autoplay was already set above.
        if (startService(intent) == null) {
            return false;
        }
        changeStatus(item, CacheItemState.QUEUED);
        return true;
    }

    public void cancelDownload(final String uri) {
        final CacheItem item = items.get(uri);
        final Intent intent = new Intent("com.ixlerel.dev5820.app63058.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", uri);
        // 0 when there is no record.
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.TIMESTAMP", item == null ? 0 : item.timestamp);
        startService(intent);
    }

    /**
     * Removes the downloaded copy; the seek position stays.
     */
    public void delete(final String uri) {
        final CacheItem item = items.get(uri);
        if (item != null && item.file != null) {
            // The result of File.delete is ignored; the record is reset even if the file could not
            // be removed.
            new File(item.file).delete();
            item.file = null;
            // getStatus then reads NONE as if the uri was never downloaded, while seekPosition is
            // kept.
            item.state = CacheItemState.NONE;
            broadcast("com.ixlerel.dev5820.app63058.AudioCache.broadcast.DELETED", uri, null);
        }
    }

    /**
     * Plays a finished download: through the PendingIntent given with it, else as the list
     * screen's playlist's track with that uri.
     */
    private void play(final CacheItem item) {
        PendingIntent playIntent = item.autoplayIntent;
        // Cleared before sending, so one request plays at most once.
        item.autoplay = false;
        item.autoplayIntent = null;
        if (playIntent == null) {
            final Playlist playlist = Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.getPlaylist();
            // Takes the first track whose uri matches; with no playlist or no match, nothing
            // plays.
            for (int i = 0; playlist != null && i < playlist.size(); i++) {
                if (item.uri.equals(playlist.getItem(i).uri)) {
                    playIntent = Podcast_1577998788_e97b5fef2b_6420e48fda.createPlayIntent(this, playlist, i, playlist.getItem(i).title, IdGenerator.nextId());
                    break;
                }
            }
        }
        if (playIntent != null) {
            try {
                // A cancelled PendingIntent is only logged.
                playIntent.send();
            } catch (final PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void changeStatus(final CacheItem item, final CacheItemState state) {
        item.state = state;
        final Intent intent = new Intent("com.ixlerel.dev5820.app63058.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FILE", item.uri);
        // The state travels by enum name, for example "QUEUED", and the uri goes under the FILE
        // extra rather than FROM_URI.
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.STATUS", state.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcast(final String action, final String uri, final String errorMessage) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", uri);
        if (errorMessage != null) {
            intent.putExtra("com.ixlerel.dev5820.app63058.extra.ERROR_MESSAGE", errorMessage);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the downloads to the shared cache file and the seek positions to the screen's own
     * one. Nothing is saved without a bound service.
     */
    public static void saveState(final Context context, final AudioCacheService service) {
        if (service == null) {
            return;
        }
        final Properties downloads = new Properties();
        final Properties positions = new Properties();
        for (final CacheItem item : service.items.values()) {
            // Only records whose file still exists are saved as downloads. Positions of 0 are left
            // out, since 0 is already what getSeekPosition gives for a missing entry.
            if (service.isCached(item.uri)) {
                downloads.setProperty(item.uri, item.file);
            }
            if (item.seekPosition > 0) {
                positions.setProperty(item.uri, Integer.toString(item.seekPosition));
            }
        }
        // The downloads file has a fixed name shared by every screen; the positions file is
        // whatever name the last loadCacheFile call gave.
        write(context, "audio_cache.dat", downloads);
        if (service.cacheFileName != null) {
            // Skipped until loadCacheFile has named a file.
            write(context, service.cacheFileName, positions);
        }
    }

    /**
     * Adds the saved downloads whose files are still there; records in use keep their state.
     */
    public void loadSharedCacheFile(final String fileName) {
        final Properties downloads = read(this, fileName);
        for (final String uri : downloads.stringPropertyNames()) {
            final String path = downloads.getProperty(uri);
            // Entries whose file is gone are not loaded, so the next saveState drops them from the
            // shared file.
            if (new File(path).exists()) {
                final CacheItem item = getItem(uri);
                item.file = path;
                // Only a NONE record becomes DOWNLOADED, so a live state such as PLAYING or QUEUED
                // is kept.
                if (item.state == CacheItemState.NONE) {
                    item.state = CacheItemState.DOWNLOADED;
                }
            }
        }
    }

    public void loadCacheFile(final String fileName) {
        // Remembered before reading, so saveState writes positions to this name even if the file
        // does not exist yet.
        cacheFileName = fileName;
        final Properties positions = read(this, fileName);
        for (final String uri : positions.stringPropertyNames()) {
            // Replaces any position already held in memory for that uri.
            getItem(uri).seekPosition = Integer.parseInt(positions.getProperty(uri));
        }
    }

    private static void write(final Context context, final String fileName, final Properties properties) {
        // MODE_PRIVATE replaces the whole file, so each save writes the full set rather than
        // appending to it.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            properties.store(out, null);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private static Properties read(final Context context, final String fileName) {
        final Properties properties = new Properties();
        // Gives an empty set when the file is missing or unreadable, so the loaders simply find
        // nothing.
        try (FileInputStream in = context.openFileInput(fileName)) {
            properties.load(in);
        } catch (final FileNotFoundException e) {
            // Nothing saved yet.
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
