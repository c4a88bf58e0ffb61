/*
 * Both startDownload overloads share open, which makes a GET with 30 s timeouts and throws
 * IOException for any status but 200, and copy, which streams the body in 8 KB chunks. One writes
 * the body to a file, the other decodes it as UTF-8. Each turns an IOException into false or null
 * and disconnects in finally.
 */
package com.privotec.publishingsdk.core;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// HTTP GET with HttpURLConnection: to a file in a folder, or to a string. Callers run it off the main thread.
public class HttpConnector {
    private static final String TAG = HttpConnector.class.getSimpleName();
    /**
     * 30 000 ms, applied to the connect and, separately, to each read.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    // Downloads url into dir, under the url's last path segment; true when the whole body was saved.
    public boolean startDownload(String url, String dir) {
        String filePath = dir + "/" + Uri.parse(url).getLastPathSegment();
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // try-with-resources closes both streams before the success log; an error while
            // copying lands in the catch and returns false.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(filePath)) {
                copy(in, out);
            }
            Log.d(TAG, "startDownload: saved " + url + " to " + filePath);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "startDownload: failed to download " + url + ". exception - " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Returns the body of url as a string, or null when the request fails.
    public String startDownload(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "startDownload: request to " + url + " failed. exception - " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request and waits for the status; any status but 200,
        // including 204 or 206, counts as a failure.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Disconnects here because the caller's connection variable is still null when open
            // throws, so its finally cannot do it.
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at the end of the stream; only read bytes are written, since the last
        // chunk is usually shorter than the buffer.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
