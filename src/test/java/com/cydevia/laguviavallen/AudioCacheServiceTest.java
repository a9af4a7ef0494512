/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer that answers every path
 * with 100000 bytes of 7. Before each test the service is started with START, its worker services
 * are run, and it is bound, so tests can drive it both by command intents and through the service
 * object. A local broadcast receiver records every DOWNLOADED, DELETED, ERROR and similar intent
 * in arrival order. It also keeps the download notification as it stood at the last PROGRESS.
 * Cache files are tab-separated lines of key, path, position, status and flag, written to and read
 * from the app's private files.
 */
package com.cydevia.laguviavallen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cydevia.laguviavallen.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService started and bound as Android does it, its worker services run as Android runs
 * them, downloading from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.cydevia.laguviavallen.";
    /**
     * Five tab-separated fields: key, path, position, status and flag; the merge and switch tests
     * read this item back as cached.
     */
    private static final String CACHED_ITEM = "old\t/music/old.mp3\t2\tDOWNLOADED\ttrue\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Used as the server's body, as the bytes written by cachedFile, and as the expected download
     * content.
     */
    private final byte[] audio = new byte[100000];
    private final List<Intent> broadcasts = new ArrayList<>();
    private Notification progress;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                // Read during the PROGRESS broadcast, so it shows what the progress notification
                // held at that moment.
                progress = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
        }
    };
    private HttpServer server;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() throws Exception {
        Arrays.fill(audio, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get an HTML content type, which the download must refuse; any
            // other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // Sending the length up front gives the download a known total, which the progress
            // maximum checks against.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        // Makes AsyncTasks run on the calling thread, so their work is done when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(command("START"));
        // onBind returns a ServiceBinder whose getService gives the service object that the tests
        // call directly.
        service = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent(context, AudioCacheService.class))).getService();
        // Registered after the service's receivers, so it sees the notification that PROGRESS made.
        final IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR STATUS_CHANGE SAVED LOADED".split(" ")) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(final String action) {
        // Builds an explicit intent for the service with an action under the AudioCache.action
        // prefix.
        return new Intent(PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class);
    }

    private void start(final Intent intent, final String... extras) throws ClassNotFoundException {
        // Extras come as name and value pairs, each name getting the extra prefix; for example,
        // "FROM_URI", url becomes an extra named PREFIX + "extra.FROM_URI".
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(PREFIX + "extra." + extras[i], extras[i + 1]);
        context.startService(intent);
        host.runStartedServices();
    }

    /**
     * The extra of the last AudioCache broadcast with that name, or null.
     */
    private String extra(final String broadcast, final String name) {
        String value = null;
        // Later broadcasts overwrite earlier ones, so the value from the last match is returned.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + broadcast)) value = intent.getStringExtra(PREFIX + "extra." + name);
        }
        return value;
    }

    /**
     * Writes a file in the download folder and gives its path to the current cache's item.
     */
    private File cachedFile(final String key, final String name) throws Exception {
        final File file = new File(service.getCacheDirectory(), name);
        // Creates parent folders so that nested names such as album/track.mp3 work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        service.currentCache.setItemPath(key, file.getPath());
        return file;
    }

    private void writeCacheFile(final String name, final String text) throws Exception {
        // getFileStreamPath resolves the name in the app's private files folder, where the cache
        // files live.
        Files.write(context.getFileStreamPath(name).toPath(), text.getBytes(UTF_8));
    }

    private String readCacheFile(final String name) throws Exception {
        return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()), UTF_8);
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCache() throws Exception {
        final String url = url("song.mp3");
        start(command("DOWNLOAD"), "FROM_URI", url);
        final String path = extra("DOWNLOADED", "TO_PATH");
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
        assertEquals(url, extra("DOWNLOADING", "FROM_URI"));
        assertEquals(url, extra("DOWNLOADED", "FROM_URI"));
        // The notification shows the file name, and its progress equals its maximum, the full
        // 100000 bytes.
        assertEquals("song.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(service.isCached(url));
        assertEquals(Status.DOWNLOADED, service.getCacheItem(url).status);
        // A second request for a cached URL downloads nothing and reports the existing path.
        start(command("DOWNLOAD"), "FROM_URI", url);
        assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
        new File(path).delete();
        // Once the file is gone, the same request downloads it again to the same path.
        start(command("DOWNLOAD"), "FROM_URI", url);
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
        assertFalse(service.queueDownload(""));
        // Requests that started no download leave no count behind: the service left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final File file = cachedFile("song", "song.mp3");
        // Marked as cached and downloaded, so the delete has a file to remove.
        service.setItemFlag("song", true);
        service.setItemStatus("song", Status.DOWNLOADED);
        start(command("DELETE"), "FROM_URI", "song");
        assertFalse(file.exists());
        assertEquals("song", extra("DELETED", "FROM_URI"));
        assertEquals(file.getPath(), extra("DELETED", "TO_PATH"));
        assertFalse(service.isCached("song"));
        // After a delete the item remains, but is no longer cached and goes back to READY.
        assertEquals(Status.READY, service.getCacheItem("song").status);
    }

    @Test
    public void saveCacheWritesTheCacheFile() throws Exception {
        service.setItemPositionAndStatus("song", 7, Status.QUEUED);
        start(command("SAVE_CACHE"), "FILENAME", "saved.cache");
        assertEquals("saved.cache", extra("SAVED", "FILENAME"));
        // The path field is empty because this item never got one, and the flag is false.
        assertEquals("song\t\t7\tQUEUED\tfalse\n", readCacheFile("saved.cache"));
        // A change made after the saver wrote the file, before its result arrives, is saved next
        // (a wall-clock millisecond later, as the service times changes).
        service.saveFile("saved.cache");
        // Takes the saver intent that saveFile started and runs it by hand, so the file is written
        // before the change below.
        final Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        Thread.sleep(2);
        service.setItemStatus("song", Status.READY);
        // The change is newer than the last save, so saving only if changed still writes the file.
        start(command("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), "FILENAME", "saved.cache");
        assertEquals("song\t\t7\tREADY\tfalse\n", readCacheFile("saved.cache"));
    }

    @Test
    public void switchLoadsTheNamedCacheAndMergesTheCurrentOne() throws Exception {
        writeCacheFile("switched.cache", CACHED_ITEM + "song\t\t1\tREADY\tfalse\n");
        service.switchCurrent("switched.cache", false);
        // Made after switchCurrent but before the loader runs, and this position and status
        // survive the merge over the file's position 1 and READY.
        service.setItemPositionAndStatus("song", 5, Status.QUEUED);
        host.runStartedServices();
        assertEquals("switched.cache", extra("LOADED", "FILENAME"));
        assertEquals("/music/old.mp3", service.getItemPath("old"));
        assertTrue(service.isCached("old"));
        assertEquals(5, service.getCacheItem("song").position);
        assertEquals(Status.QUEUED, service.getCacheItem("song").status);
    }

    @Test
    public void boundApiSetsItemsAndStatusChangesMakeTheCacheDirty() throws Exception {
        final Intent saveIfChanged = command("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        // Saving only if changed writes nothing while the fresh cache has no changes.
        start(saveIfChanged, "FILENAME", "api.cache");
        assertFalse(context.getFileStreamPath("api.cache").exists());
        service.setItemPosition("song", 3);
        assertTrue(service.containsItem("song"));
        assertEquals(3, service.getCacheItem("song").position);
        service.setItemPositionAndStatus("song", 4, Status.QUEUED);
        service.setItemFlag("song", true);
        Host.idle();
        // The status change is broadcast with the new status name and the item's key.
        assertEquals("QUEUED", extra("STATUS_CHANGE", "STATUS"));
        assertEquals("song", extra("STATUS_CHANGE", "FILE"));
        assertEquals(4, service.getCacheItem("song").position);
        assertTrue(service.isCached("song"));
        // This intent still holds the FILENAME extra that the first start put on it, so the save
        // goes to api.cache.
        start(saveIfChanged);
        assertEquals("api.cache", extra("SAVED", "FILENAME"));
        assertTrue(context.getFileStreamPath("api.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        final String url = url("other.mp3");
        service.switchCurrent("first.cache", false);
        service.queueDownload(url);
        // Switching before the download runs means its result lands in first.cache and not in the
        // current cache.
        service.switchCurrent("second.cache", false);
        host.runStartedServices();
        final String path = extra("DOWNLOADED", "TO_PATH");
        assertEquals(url, extra("DOWNLOADED", "FROM_URI"));
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
        // The download is recorded in first.cache with position 0, status DOWNLOADED and flag
        // true.
        assertEquals(url + "\t" + path + "\t0\tDOWNLOADED\ttrue\n", readCacheFile("first.cache"));
        assertFalse(service.containsItem(url));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIntoTheCurrentCache() throws Exception {
        writeCacheFile("merged.cache", CACHED_ITEM);
        service.setItemStatus("song", Status.QUEUED);
        // Runs AudioCacheLoader directly with MERGE_AND_DELETE, folding the file's items into the
        // current cache.
        start(new Intent(context, AudioCacheLoader.class).putExtra(PREFIX + "extra.MERGE_AND_DELETE", true), "FILENAME", "merged.cache");
        assertEquals("merged.cache", extra("LOADED", "FILENAME"));
        assertTrue(service.isCached("old"));
        assertTrue(service.containsItem("song"));
        // After merging, the file is deleted, marked not found, and no cache is kept under its
        // name.
        assertFalse(context.getFileStreamPath("merged.cache").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(context, "merged.cache"));
        assertNull(AudioCacheService.getCache("merged.cache"));
    }

    @Test
    public void fullCacheDropsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final File folder = cachedFile("album", "album/track.mp3").getParentFile();
        // The album item's path is a folder that still holds track.mp3.
        service.currentCache.setItemPath("album", folder.getPath());
        final File file = cachedFile("song", "song.mp3");
        // Reading album makes song the less recently used of the two.
        service.getCacheItem("album");
        // With album, song and keys 1 to size - 1, the cache holds one item more than its size, so
        // exactly one item, song, is dropped.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) service.setItemPosition("key" + i, i);
        Host.idle();
        assertFalse(service.containsItem("song"));
        assertTrue(service.containsItem("album"));
        assertFalse(file.exists());
        assertEquals("song", extra("DELETED", "FROM_URI"));
        assertEquals(file.getPath(), extra("DELETED", "TO_PATH"));
        // One more item drops album, and the failure to delete its folder comes back as an ERROR
        // broadcast naming the folder's path.
        service.setItemPosition("last", 0);
        Host.idle();
        assertFalse(service.containsItem("album"));
        assertEquals("album", extra("ERROR", "FILE"));
        assertEquals(context.getString(R.string.unable_to_delete_file, folder.getPath()), extra("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void mapReadsBackWhatItWrites() throws Exception {
        // Two maps of size 8; the test checks that text written by one and read into the other is
        // written back the same.
        final AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemPositionAndStatus("song", 2, Status.DOWNLOADED);
        map.setItemFlag("song", true);
        map.setItemPath("other song", "/music/other song.mp3");
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        map.writeTo(written);
        final AudioCacheMap read = new AudioCacheMap(8, null);
        read.readFrom(new ByteArrayInputStream(written.toByteArray()));
        final ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
        read.writeTo(rewritten);
        assertEquals(written.toString(), rewritten.toString());
        assertEquals(2, read.getCacheItem("song").position);
        assertEquals(Status.DOWNLOADED, read.getCacheItem("song").status);
        assertTrue(read.isCached("song"));
        assertEquals("/music/other song.mp3", read.getItemPath("other song"));
    }

    @Test
    public void refusedContentTypeAndMissingCacheFileAreErrors() throws Exception {
        final String url = url("page.html");
        start(command("DOWNLOAD"), "FROM_URI", url);
        // The refused content type is reported as an error, the item's status becomes ERROR, and
        // no file exists at its path.
        assertEquals("Unacceptable content type: text/html; charset=UTF-8", extra("ERROR", "ERROR_MESSAGE"));
        assertEquals(Status.ERROR, service.getCacheItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        // A missing cache file is reported by an ERROR broadcast as well.
        start(command("LOAD_CACHE"), "FILENAME", "missing.cache");
        assertEquals("", extra("ERROR", "FILE"));
    }
}
