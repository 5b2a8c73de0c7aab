/*
 * Background service that downloads one URL per queued intent to a file or directory and reports
 * each stage as local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's own extras. Requests run one at a time on the IntentService
 * worker thread in onHandleIntent, which stores the current URI and timestamp in volatile fields.
 * A CANCEL intent is matched against those fields in onStartCommand on the main thread. On a match
 * it sets the cancelled flags that the worker and the current ProgressListener read, and onDestroy
 * sets the same flags.
 */
package com.ixlerel.dev5820.app63058;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener of the current download, replaced for each request; the cancel paths flag it so its
     * onProgress reports the cancel.
     */
    ProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker; volatile
     * makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp of the download in progress, 0 if its intent had none.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5820.app63058.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ixlerel.dev5820.app63058.extra.TIMESTAMP", 0);
                boolean timestampOK = true;
                // Example: a cancel stamped 100 against a download stamped 200 predates that
                // download, so it is ignored; 0 on either side skips the check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timestampOK = false;
                }
                // A null FROM_URI cancels whatever is running; otherwise the URI must be nonempty,
                // equal the current one and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    // Reports this.fromUri, the download being stopped, rather than the cancel's
                    // possibly null URI.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent by the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL was acted on in onStartCommand; it passes through the queue only so the service
        // stops once its work is done, and is no download request.
        if ("com.ixlerel.dev5820.app63058.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so a cancel arriving meanwhile can be matched against
        // them.
        fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev5820.app63058.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev5820.app63058.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5820.app63058.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app63058.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a download stopped part way reports CANCELLED and
            // never DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                // A null file means downloadFile already broadcast ERROR, so nothing more is sent.
                if (file != null) {
                    final String filePath = file.getAbsolutePath();
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    // The original extras are copied first so these puts override them; TO_PATH
                    // becomes the resolved file, which differs from the request when it named a
                    // directory.
                    broadcast.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.ixlerel.dev5820.app63058.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target file and, unless overwrite is false and the file exists, holds a wifi
     * lock, broadcasts DOWNLOADING and downloads into it. Returns the target file, including an
     * existing one skipped by the overwrite rule, or null after an IOException, which is reported
     * as ERROR. A filename that cannot be guessed throws IllegalArgumentException out of the
     * service.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        File targetFile = null;
        if (fromUri != null && toPath != null) {
            // Determine target file
            targetFile = new File(toPath);
            if (targetFile.isDirectory()) {
                final String contentDisposition = null;
                final String mimeType = null;
                // With no content disposition or MIME type, the name is guessed from the URL
                // alone.
                final String filename = URLUtil.guessFileName(fromUri, contentDisposition, mimeType);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }
            if (overwrite || !targetFile.exists()) {
                // Get a wifi lock, so wifi doesn't stop functioning while we are downloading
                final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    // Broadcast that we have started downloading
                    final String filePath = targetFile.getAbsolutePath();
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        broadcast.putExtras(originalIntent.getExtras());
                    }
                    broadcast.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.ixlerel.dev5820.app63058.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Proceed downloading
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                    try {
                        HttpURLConnection connection = HttpUtils.openConnection(fromUri,
                                acceptHeader,
                                null, 30000, 60000);
                        if (connection != null) {
                            if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                                connection.disconnect();
                                // FileNotFoundException is an IOException, so the catch below
                                // reports it as ERROR.
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                            HttpUtils.downloadToFile(connection, targetFile, progressListener);
                        }
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                        broadcastError(fromUri, ex.getMessage(), originalIntent);
                        return null;
                    }
                } finally {
                    // Runs on every exit, including the early return and exceptions, so the lock
                    // is released whenever it is held.
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }
        return targetFile;
    }

    /**
     * Sends the request's extras plus FROM_URI; called both from onStartCommand on the main thread
     * and from the worker.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE carries the exception message or a string resource, and the request's extras
     * let receivers tell which request failed.
     */
    private void broadcastError(final String fromUri, final String message, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback for one download: it takes the total size, sets how often progress is reported and
     * turns each progress call into a PROGRESS broadcast until cancelled.
     */
    final class ProgressListener implements HttpUtils.DownloadCallback {
        // Set on the main thread while the worker thread reads it.
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Larger of 5% of totalBytes and 2097152. A total of 104857600 gives 5242880, and a
            // total of 10485760 gives 524288, so 2097152 is used.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returns the cancel flag to the caller; once cancelled, no further PROGRESS is sent.
            return cancelled;
        }
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app63058.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.PROGRESS_BYTES", progressBytes);
        // The value setTotalBytes last received, 0 if it was never called.
        intent.putExtra("com.ixlerel.dev5820.app63058.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }
}
