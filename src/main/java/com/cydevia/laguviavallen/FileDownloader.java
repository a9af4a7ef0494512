/*
 * Downloads one HTTP resource per intent into a local path on the worker thread. It checks the
 * response code and content type before writing, then copies 64 KB blocks while broadcasting
 * progress. It finishes with DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's
 * extras, so a receiver can tell which download it concerns.
 */
package com.cydevia.laguviavallen;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI over HTTP into TO_PATH, one intent at a time. Each result
 * goes out as a local broadcast carrying all the request's extras.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String BROADCAST_PREFIX = "com.cydevia.laguviavallen.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.cydevia.laguviavallen.extra.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName(), false);
    }

    private void broadcastError(final Bundle extras, final String message) {
        // A copy of the request extras with the message added, so the caller's bundle isn't
        // changed.
        final Bundle error = new Bundle(extras);
        error.putString(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(BROADCAST_PREFIX + "ERROR", error);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A request without extras is dropped without any broadcast.
        if (intent == null || intent.getExtras() == null) return;
        final Bundle extras = intent.getExtras();
        final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
        // Null means no content type is refused.
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws MalformedURLException, an IOException, and ends
            // as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // This sends the request. A 404 ends as ERROR "404 Not Found", and nothing is written
            // because the output file isn't opened yet.
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(extras, responseCode + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=UTF-8" is compared as "text/html".
            final String contentType = connection.getContentType();
            // Lowercased, so "Text/HTML" matches "text/html"; entries in the list must be
            // lowercase to match.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(extras, "Unacceptable content type: " + contentType);
                return;
            }
            // -1 when the server sends no length; receivers then get -1 as TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            // Sent once, before any bytes are read. Opening the output next replaces an existing
            // file at toPath.
            broadcast(BROADCAST_PREFIX + "DOWNLOADING", extras);
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                final byte[] buffer = new byte[64 * 1024];
                int count;
                // read blocks until it has at least one byte and returns -1 at the end, so the
                // loop stops at the end of the body or at cancellation.
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS per block read. A 100000-byte body read as 65536 and then 34464
                    // bytes gives progress 65536, then 100000.
                    final Bundle progress = new Bundle(extras);
                    progress.putLong(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putLong(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    broadcast(BROADCAST_PREFIX + "PROGRESS", progress);
                }
            }
            // A running download stops at its next block once the service is destroyed.
            if (cancelled) {
                // A partial file is no cached file.
                new File(toPath).delete();
                broadcast(BROADCAST_PREFIX + "CANCELLED", extras);
            } else {
                broadcast(BROADCAST_PREFIX + "DOWNLOADED", extras);
            }
        } catch (IOException e) {
            // Covers connection, read and write failures; the message is the exception's toString.
            broadcastError(extras, e.toString());
        } finally {
            // Runs on the early returns too, so every path disconnects.
            if (connection != null) connection.disconnect();
        }
    }
}
