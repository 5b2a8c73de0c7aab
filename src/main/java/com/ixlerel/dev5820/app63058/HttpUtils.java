/*
 * Small HTTP helpers on HttpURLConnection. openConnection configures a request without sending it,
 * and hasContentType checks the response's media type. downloadToFile streams the body to disk;
 * its DownloadCallback is given the total size first, then periodic progress, and can stop the
 * transfer. downloadToFile always disconnects the connection it is given, so that connection
 * cannot be used afterwards.
 */
package com.ixlerel.dev5820.app63058;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Told of a download's size and progress; onProgress returns true to stop it.
     */
    public interface DownloadCallback {
        /**
         * Bytes between two onProgress calls.
         */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    /**
     * acceptHeader and userAgent are sent when not null; timeouts are in milliseconds.
     */
    public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent, final int connectTimeout, final int readTimeout) throws IOException {
        // Nothing is sent here. The request goes out on the first call that needs the response,
        // such as getResponseCode or getInputStream.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Whether the response's media type, without parameters, is one of types.
     */
    public static boolean hasContentType(final HttpURLConnection connection, final Collection<String> types) {
        final String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". It matches a types entry of
        // "AUDIO/MPEG " because entries are trimmed and lower-cased too; null entries are skipped.
        final String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (final String type : types) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to file, reporting progress every interval and at the end. A stop
     * asked by the callback or a failure leaves no partial file behind.
     */
    public static void downloadToFile(final HttpURLConnection connection, final File file, final DownloadCallback callback) throws IOException {
        try {
            final int code = connection.getResponseCode();
            // Only 4xx and 5xx codes throw. The catch below deletes the file and rethrows with a
            // message such as "HTTP 404 Not Found"; other codes go on to the body.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // An unknown length, reported as -1, becomes 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            final File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                long progress = 0;
                long lastReport = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // The interval is read on every pass. With an interval of 16384 and full
                    // 8192-byte reads of a 50000-byte body, reports go out at 16384, 32768 and
                    // 49152, and the final check below sends 50000.
                    if (progress - lastReport >= callback.getProgressInterval()) {
                        lastReport = progress;
                        if (callback.onProgress(progress)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // Skipped when the last loop report already covered every byte, so the end is
                // never reported twice. A stop asked here also deletes the file.
                if (!stopped && lastReport != progress) {
                    stopped = callback.onProgress(progress);
                }
            }
            // The file is deleted only after try-with-resources has closed the output stream.
            if (stopped) {
                file.delete();
            }
        } catch (final IOException e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
