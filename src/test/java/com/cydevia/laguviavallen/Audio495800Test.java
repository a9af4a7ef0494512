/*
 * Drives the Audio495800 activity under Robolectric. Each test starts it either on the playlist
 * its services expand from resources or on one set through
 * Audio495800_PlaylistManager.setCurrentPlaylist, then taps list rows and checks the fields of
 * dialog 2. Stream tracks are fetched from a local HttpServer whose response code and page the
 * test thread sets. That fetch runs on another thread, so await polls until its outcome shows.
 * tearDown stops the server and clears the static current playlist, so each test starts without
 * one.
 */
package com.cydevia.laguviavallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio495800Test {
    /**
     * Listed in the order of the texts that assertShown takes: title, artist, album, year,
     * shoutcast line, description.
     */
    private static final int[] FIELDS = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
            R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
    private final Host host = new Host();
    private Audio495800 activity;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads code and page while the test thread
     * changes them between taps.
     */
    private volatile int code = 200;
    private volatile String page;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // The current playlist is static, so without this reset it would carry over into the next
        // test's activity.
        Audio495800_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void startExpandsSavesAndListsTheBundledPlaylist() throws Exception {
        final ListView list = start();
        final List<Intent> started = shadowOf(activity).getAllStartedServices();
        // The activity first starts the cache service and then asks the playlist manager to load
        // the playlist file.
        assertEquals("com.cydevia.laguviavallen.AudioCache.action.START", started.get(0).getAction());
        assertEquals(AudioCacheService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(Audio495800_PlaylistManager.ACTION_LOAD, started.get(1).getAction());
        assertEquals(Audio495800.PLAYLIST_FILENAME, started.get(1).getStringExtra(Audio495800_PlaylistManager.EXTRA_FILENAME));
        // Running the started services builds the bundled playlist from resources and saves it, so
        // both the file and the list hold every title checked below.
        host.runStartedServices();
        final String saved = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), Audio495800.PLAYLIST_FILENAME).toPath()), StandardCharsets.UTF_8);
        final String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            assertTrue(saved.contains(titles[i]));
        }
    }

    @Test
    public void fileTrackShowsItsTagsOrBlanks() throws Exception {
        // Makes AsyncTasks run on the calling thread, so tag reading finishes inside tap.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final ListView list = startWithBundledPlaylist();
        final String url = Audio495800_PlaylistManager.getCurrentPlaylist().tracks.get(1).url;
        // The metadata is registered under the track's URL before the tap, so the retriever
        // answers with these tags.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        tap(list, 1);
        assertShown("Morning Song", "Ana", "Dawn", "2001", "", "A quiet song for the morning.");
        // The retriever now throws for track 2's data source, and every tag field stays blank.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                Audio495800_PlaylistManager.getCurrentPlaylist().tracks.get(2).url, new HashMap<>()),
                new IllegalArgumentException());
        tap(list, 2);
        assertShown("Evening Song", "", "", "", "", "A calm song for the evening.");
    }

    @Test
    public void streamTrackShowsTheServersStatus() throws Exception {
        final ListView list = startWithStream();
        // The upper-case BODY tag and the comma inside the title test the case-insensitive tag
        // search and the seven-field split.
        page = "<html><BODY>12,1,30,100,9,128,Band - Song, Part 2</BODY></html>";
        tap(list, 0);
        // The fetch runs on another thread over a real socket, so the test polls until dialog 2
        // exists.
        await(() -> shadowOf(activity).getDialogById(2) != null);
        assertShown("Song, Part 2", "Band", "", "", "12 listeners, 128 kbps", "Live");
    }

    @Test
    public void failedFetchKeepsABadPageAndToasts() throws Exception {
        final ListView list = startWithStream();
        final String noBody = "<html>down</html>";
        final String fewFields = "<body>12,1,30,100,9,128</body>";
        // Each row holds the response code, the served page, and the lastBadHtml expected
        // afterwards. The 404 leaves lastBadHtml at the page from the row before, and every row
        // adds one toast.
        final Object[][] fetches = {{200, noBody, noBody}, {200, fewFields, fewFields}, {404, "gone", fewFields}};
        for (int i = 0; i < fetches.length; i++) {
            code = (Integer) fetches[i][0];
            page = (String) fetches[i][1];
            tap(list, 0);
            final int toasts = i + 1;
            await(() -> ShadowToast.shownToastCount() == toasts);
            assertEquals(fetches[i][2], activity.lastBadHtml);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));
        }
    }

    @Test
    public void linkTrackShowsTitleAndDescriptionOnly() throws Exception {
        // Set before start, so the activity opens on this two-link playlist.
        Audio495800_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test").addTracks(
                new String[]{"http://www.example.com/notes", "http://www.example.com/credits"},
                new String[]{"Liner Notes", "Credits"}, new String[]{"Who played what.", ""},
                new String[]{"link", "link"}).build());
        final ListView list = start();
        // Taps rows 0, 1 and 0, closing the dialog each time; the third tap shows that reopening
        // the dialog refills all its fields.
        for (int i = 0; i < 3; i++) {
            tap(list, i % 2);
            if (i % 2 == 0) assertShown("Liner Notes", "", "", "", "", "Who played what.");
            else assertShown("Credits", "", "", "", "", "");
            shadowOf(activity).getDialogById(2).findViewById(R.id.track_info_close).performClick();
        }
    }

    private ListView start() {
        activity = Robolectric.buildActivity(Audio495800.class).setup().get();
        // The list is the first child of the content view.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ListView startWithBundledPlaylist() throws Exception {
        final ListView list = start();
        host.runStartedServices();
        return list;
    }

    /**
     * Serves the status page on 127.0.0.1 and starts the activity on a playlist of one stream
     * there.
     */
    private ListView startWithStream() throws Exception {
        // Port 0 lets the system pick a free port, which the playlist's stream URL then reads
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Reads page and code at request time, so each tap serves whatever the test set just
            // before it.
            final byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio495800_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test").addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[]{"Radio"}, new String[]{"Live"}, new String[]{AudioItem.TYPE_STREAM}).build());
        return start();
    }

    private static void tap(final ListView list, final int position) {
        // Clicks with a null view; the position doubles as the row id.
        list.performItemClick(null, position, position);
        Host.idle();
    }

    private static void await(final BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds, failing with "timed out" once the deadline
        // passes.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            Host.idle();
        }
    }

    /**
     * Dialog 3 is gone and dialog 2 shows these texts in its fields, in the order of FIELDS, and
     * hides the blank ones.
     */
    private void assertShown(final String... texts) {
        assertNull(shadowOf(activity).getDialogById(3));
        final Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        for (int i = 0; i < FIELDS.length; i++) {
            final TextView view = dialog.findViewById(FIELDS[i]);
            assertEquals(texts[i], view.getText().toString());
            // A blank field must be hidden (GONE) and a filled one VISIBLE.
            assertEquals(texts[i].isEmpty() ? View.GONE : View.VISIBLE, view.getVisibility());
        }
    }
}
