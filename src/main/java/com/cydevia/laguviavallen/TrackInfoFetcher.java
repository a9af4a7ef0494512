/*
 * Fetches the stream server's status page over HttpURLConnection and turns it into a TrackInfo,
 * reporting the outcome through exactly one listener call per fetch. The host and port come from
 * the stream URL, and the path is replaced by /7.html. The page body is split into seven comma
 * fields, and the first and sixth fields form the shoutcast line. The seventh field is split at
 * its first " - " into artist and title. A fetch blocks on the network, and the connection is
 * always closed in the finally block.
 */
package com.cydevia.laguviavallen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a Shoutcast server's status page, /7.html at the stream's host and port, whose body
 * holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". Call fetch off the main thread.
 */
final class TrackInfoFetcher {

    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * responseCode is the HTTP code of an answer other than 200; -1 (the message is the page)
         * for a page without a body; -3 (the page) for a body without the seven fields; -2 (the
         * exception's message) for an I/O failure.
         */
        void onError(String message, int responseCode);
    }

    private final String streamUrl;
    private final Listener listener;

    TrackInfoFetcher(final String streamUrl, final Listener listener) {
        this.streamUrl = streamUrl;
        this.listener = listener;
    }

    /**
     * Returns true when the listener got the track info, false when it got an error.
     */
    boolean fetch() {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(streamUrl);
            // When the stream URL has no port, getPort returns -1, and the URL constructor then
            // uses the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                listener.onError(connection.getResponseMessage(), responseCode);
                return false;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails whatever the
            // server sends.
            final String page = bytes.toString("ISO-8859-1");
            final String lowerPage = page.toLowerCase(Locale.ROOT);
            // Lower-casing these one-byte characters keeps every index unchanged, so positions
            // found in lowerPage can cut the original page and tags match in any case.
            final int bodyTag = lowerPage.indexOf("<body>");
            final int bodyEnd = lowerPage.indexOf("</body>");
            // Also covers a missing </body> (bodyEnd is -1) and a closing tag placed before the
            // opening one.
            if (bodyTag < 0 || bodyEnd < bodyTag) {
                listener.onError(page, -1);
                return false;
            }
            // The song title may hold commas of its own, so it takes the rest of the body.
            final String[] fields = page.substring(bodyTag + "<body>".length(), bodyEnd).split(",", 7);
            if (fields.length < 7) {
                listener.onError(page, -3);
                return false;
            }
            final String song = fields[6].trim();
            final int separator = song.indexOf(" - ");
            // For the body "12,1,30,100,9,128,Band - Song, Part 2", fields 0 and 5 give "12
            // listeners, 128 kbps", and field 6 splits into artist "Band" and title "Song, Part
            // 2".
            final String shoutcast = fields[0].trim() + " listeners, " + fields[5].trim() + " kbps";
            listener.onTrackInfo(separator < 0
                    ? new TrackInfo("", song, shoutcast)
                    : new TrackInfo(song.substring(0, separator), song.substring(separator + 3), shoutcast));
            return true;
        } catch (IOException e) {
            listener.onError(e.getMessage(), -2);
            return false;
        } finally {
            // Runs after every return and after a caught failure, so no path leaves the connection
            // open.
            if (connection != null) connection.disconnect();
        }
    }
}
