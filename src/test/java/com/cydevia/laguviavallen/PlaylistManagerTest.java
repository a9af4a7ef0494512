/*
 * Checks the playlist manager service from start to finish. Each test starts intents through the
 * Host, which runs the service and flushes the main looper, then compares the local broadcasts
 * that the receiver turned into strings. Fields are initialised before setUp runs, so the Host
 * resets the broadcast manager before setUp registers the receiver on a fresh instance. run hands
 * back, and then clears, the broadcasts from one batch of intents, so each assertion sees only
 * that batch.
 */
package com.cydevia.laguviavallen;

import static com.cydevia.laguviavallen.Audio495800_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * One entry per received broadcast, in delivery order, emptied by run after each batch.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly, so a local
     * listener could be collected before it is called.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Keeps only the action's last dotted segment and joins status, filename and playlist
            // id; missing extras print as null, giving for example PLAYLIST_LOADED null saved.json
            // p.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra(EXTRA_STATUS) + " " + intent.getStringExtra(EXTRA_FILENAME) + " "
                    + intent.getStringExtra(EXTRA_PLAYLIST_ID));
        }
    };

    @Before
    public void setUp() {
        // Clears any playlist an earlier test left set, so each test starts with none.
        setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED}) filter.addAction(action);
        // A broadcast matches only if the filter holds every category it carries, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void loadReadsSavedPlaylistOfAnyAge() throws Exception {
        // Timestamp 1 is long past, yet a load with no max-age extra still succeeds.
        writePlaylist("saved.json", 1);
        assertEquals(List.of("PLAYLIST_LOADED null saved.json p"), run(createLoadIntent(context, "saved.json")));
        assertEquals(List.of("u t d file"), tracks());
    }

    @Test
    public void loadTellsStaleMissingMalformedAndUnnamedFiles() throws Exception {
        // Sixty seconds old: the first load, with no limit, accepts it, and the second, limited to
        // 1000 ms, reports STALE.
        writePlaylist("old.json", System.currentTimeMillis() - 60000);
        Files.writeString(file("bad.json").toPath(), "{");
        // The empty filename yields a general ERROR with the filename echoed as empty, which is
        // why two spaces appear.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null old.json p", "PLAYLIST_NOT_LOADED STALE old.json null",
                "PLAYLIST_NOT_LOADED NOT_FOUND none.json null", "PLAYLIST_NOT_LOADED ERROR_LOADING bad.json null",
                "ERROR ERROR_LOADING  null"), run(intent(ACTION_LOAD, "old.json"),
                intent(ACTION_LOAD, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1000L),
                intent(ACTION_LOAD, "none.json"), intent(ACTION_LOAD, "bad.json"), intent(ACTION_LOAD, "")));
    }

    @Test
    public void expandAddsBundledTracksAndSavesThemForLoad() throws Exception {
        // Starts from an empty playlist with id app; the expand intent adds the four bundled
        // tracks and, because of the save flag, writes list.json.
        setCurrentPlaylist(new Playlist.PlaylistExpander("app", "App").build());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null null app", "PLAYLIST_SAVED null list.json null"),
                run(expand("list.json")));
        final List<String> expanded = tracks();
        assertEquals(4, expanded.size());
        assertEquals("http://www.example.com/about About Laguviavallen Where the music comes from. link", expanded.get(3));
        // The manager's current playlist must be the same object AudioService holds in its static
        // field, not a copy.
        assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // Clearing memory first proves the next load reads list.json back from disk.
        setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED null list.json app"), run(intent(ACTION_LOAD, "list.json")));
        assertEquals(expanded, tracks());
    }

    @Test
    public void saveWritesCurrentPlaylistOrReportsNone() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
        assertEquals(List.of("PLAYLIST_SAVED null s.json null"), run(intent(ACTION_SAVE, "s.json")));
        assertEquals("p", new JSONObject(Files.readString(file("s.json").toPath())).getString("id"));
        setCurrentPlaylist(null);
        // With no current playlist, saving reports ERROR_SAVING rather than writing the file.
        assertEquals(List.of("ERROR ERROR_SAVING s.json null"), run(intent(ACTION_SAVE, "s.json")));
    }

    @Test
    public void cancelStopsLaterLoadAndExpansion() {
        setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
        // Built directly rather than through Host, so that after the cancel start onHandleIntent
        // can be called on the same instance and both calls see the cancellation.
        final Audio495800_PlaylistManager manager = Robolectric.buildService(Audio495800_PlaylistManager.class,
                intent(ACTION_CANCEL, null)).create().startCommand(0, 1).get();
        manager.onHandleIntent(intent(ACTION_LOAD, "none.json"));
        manager.onHandleIntent(expand("list.json"));
        // The broadcasts are only queued on the main looper; idling delivers them to the receiver.
        Host.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING none.json null", "ERROR CANCELLED_EXPANDING null p"),
                broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(context));
    }

    @Test
    public void statusIsReadBackWhileTheManagerWorks() throws Exception {
        final List<String> statuses = new ArrayList<>();
        // Each preference write calls this listener, which records the status and the three flags,
        // so the list traces every stored change in order.
        listener = (preferences, key) -> statuses.add(getStatus(context) + " " + isLoading(context) + " "
                + isSaving(context) + " " + isExpanding(context));
        // The manager keeps its status and flags in this preferences file; listening here observes
        // each write.
        context.getSharedPreferences("com.cydevia.laguviavallen.Audio495800.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(listener);
        setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
        run(intent(ACTION_LOAD, "none.json"), expand("list.json"));
        assertEquals(Arrays.asList("LOADING true false false", "NOT_FOUND false false false", "EXPANDING true true true",
                "EXPANDED false false false", "SAVING false true false", "SAVED false false false"), statuses);
    }

    /**
     * Starts all intents before running any, so they are handled in the order given.
     */
    private List<String> run(final Intent... intents) throws ClassNotFoundException {
        for (Intent intent : intents) context.startService(intent);
        host.runStartedServices();
        // Copies before clearing, so the returned list stays intact when the next run clears
        // broadcasts.
        final List<String> received = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return received;
    }

    private Intent intent(final String action, final String filename) {
        // The explicit component lets Host load the service class by name.
        return new Intent(action, null, context, Audio495800_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expand(final String filename) {
        // Points the expansion at the bundled files, titles, descriptions and track types, and
        // asks the manager to save after expanding.
        return intent(ACTION_EXPAND, filename).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private File file(final String filename) {
        return new File(context.getFilesDir(), filename);
    }

    private void writePlaylist(final String filename, final long timestamp) throws Exception {
        // A minimal saved playlist with id p and one track, whose fields tracks prints as u t d
        // file.
        Files.writeString(file(filename).toPath(), "{\"timestamp\":" + timestamp
                + ",\"id\":\"p\",\"tracks\":[{\"url\":\"u\",\"title\":\"t\",\"description\":\"d\",\"type\":\"file\"}]}");
    }

    private static List<String> tracks() {
        final List<String> tracks = new ArrayList<>();
        // Throws NullPointerException when no playlist is current, so call it only after a load or
        // expand has succeeded.
        for (AudioItem item : getCurrentPlaylist().tracks) {
            tracks.add(item.url + " " + item.title + " " + item.description + " " + item.type);
        }
        return tracks;
    }
}
