/*
 * Lists the current playlist's titles and, on a tap, fetches the tapped track's info and shows it
 * in a managed dialog. onCreate registers a local receiver for the playlist manager's loaded,
 * not-loaded and expanded broadcasts, then starts the cache service and a playlist load. A
 * not-loaded result starts expanding the bundled resource playlist; the other two results refill
 * the list. Track info lives in the trackInfo fields, which the static helpers clear, copy into
 * dialog 2's views and use to hide blank rows. Those helpers do nothing until dialog 2 exists, and
 * onPrepareDialog repeats them.
 */
package com.cydevia.laguviavallen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: lists the current playlist's track titles and shows a track's info in
 * dialog 2 when it is tapped. Dialog 3 shows while the info is read.
 */
public class Audio495800 extends Activity {
    /**
     * Used both for loading and as the file the expanded playlist is saved to, so the next start
     * loads what expansion saved.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";

    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * Set once stream info has been copied in; clearTrackInfo resets it.
     */
    boolean showingTrackInfo;
    /**
     * The last status page that held no track info.
     */
    String lastBadHtml;

    /**
     * Dialog 2's text views, in the order of the fields above; null until dialog 2 is created.
     */
    private TextView[] trackInfoViews;
    /**
     * Filled from tracks in the same order, so a list position is also an index into tracks.
     */
    private ArrayAdapter<String> titlesAdapter;
    /**
     * Replaced wholesale by showPlaylist; never null.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    /**
     * The filter below admits only three actions, so the else branch handles both LOADED and
     * EXPANDED.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audio495800_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // Nothing saved yet: expand the bundled playlist into one of the app's own, and
                // save it for the next start.
                Audio495800_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(getPackageName(), getString(R.string.app_name)).build());
                // Explicit intent to the playlist manager service. The four resource arrays are
                // passed by id, and the service is asked to save the result under
                // PLAYLIST_FILENAME.
                final Intent expand = new Intent(Audio495800_PlaylistManager.ACTION_EXPAND, null, Audio495800.this, Audio495800_PlaylistManager.class);
                expand.putExtra(Audio495800_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audio495800_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audio495800_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audio495800_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(Audio495800_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                expand.putExtra(Audio495800_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                startService(expand);
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = new ListView(this);
        titlesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(titlesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                showTrackInfo(tracks.get(position));
            }
        });
        setContentView(list);

        // Registered before the services start, so a quick result broadcast isn't missed.
        // CATEGORY_DEFAULT is listed so broadcasts carrying that category still match.
        final IntentFilter filter = new IntentFilter(Audio495800_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio495800_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio495800_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(new Intent("com.cydevia.laguviavallen.AudioCache.action.START", null, this, AudioCacheService.class));
        startService(Audio495800_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // Shows whatever playlist is current right now, or an empty list when there is none; the
        // receiver refreshes it later.
        showPlaylist();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver doesn't outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        final Playlist playlist = Audio495800_PlaylistManager.getCurrentPlaylist();
        // A null playlist gives an empty list rather than a crash.
        tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        titlesAdapter.clear();
        for (AudioItem item : tracks) titlesAdapter.add(item.title);
    }

    /**
     * Shows dialog 3, then reads the track's info by its type and shows it in dialog 2.
     */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog is shown for every track type before the info source is chosen.
        showDialog(3);
        if (AudioItem.TYPE_STREAM.equals(item.type)) {
            // The fetch runs on its own thread. When fetch returns false, Audio495800ToastRunnable
            // runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!new TrackInfoFetcher(item.url, new Audio495800TrackInfoListener(Audio495800.this, item)).fetch()) {
                        runOnUiThread(new Audio495800ToastRunnable(Audio495800.this));
                    }
                }
            }).start();
        } else if (AudioItem.TYPE_FILE.equals(item.type)) {
            // File tags are read by an AsyncTask; Audio495800DetailsListener receives the result
            // on the main thread.
            new AlbumArt.Reader(new Audio495800DetailsListener(this, item)).execute(item.url);
        } else {
            // A type that is neither stream nor file has no info source; this is already the main
            // thread, so the runnable runs at once.
            runOnUiThread(new Audio495800ResetRunnable(this, item));
        }
    }

    /**
     * Called on the fetcher's thread: shows the stream's track info in dialog 2 on the main thread.
     */
    static void showTrackInfo(final Audio495800 owner, final AudioItem item, final TrackInfo trackInfo) {
        // Views and dialogs may only be touched on the main thread, so the work is posted there.
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards the progress dialog rather than hiding it, so
                // showDialog(3) builds a fresh one next time.
                owner.removeDialog(3);
                // Clears first so album and year, which stream info doesn't carry, end up blank
                // and hidden instead of showing an earlier track's values.
                clearTrackInfo(owner);
                owner.trackInfoTitle = trackInfo.title;
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoShoutcast = trackInfo.shoutcast;
                owner.trackInfoDescription = item.description;
                // If dialog 2 doesn't exist yet these two calls return early, and onPrepareDialog
                // repeats them when showDialog(2) builds it.
                updateTrackInfoFields(owner);
                owner.showingTrackInfo = true;
                refreshTrackInfoView(owner);
                owner.showDialog(2);
            }
        });
    }

    /**
     * Touches only the fields, not the views; updateTrackInfoFields must follow for the dialog to
     * change.
     */
    static void clearTrackInfo(final Audio495800 owner) {
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
        owner.showingTrackInfo = false;
    }

    /**
     * Puts the fields into dialog 2's text views, once it exists.
     */
    static void updateTrackInfoFields(final Audio495800 owner) {
        if (owner.trackInfoViews == null) return;
        final String[] fields = {owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
                owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription};
        // Index i pairs fields with views, so this array's order must match the six views built in
        // onCreateDialog.
        for (int i = 0; i < fields.length; i++) owner.trackInfoViews[i].setText(fields[i]);
    }

    /**
     * Hides dialog 2's blank text views and shows the others. Call it after the fields are set.
     */
    static void refreshTrackInfoView(final Audio495800 owner) {
        if (owner.trackInfoViews == null) return;
        for (TextView view : owner.trackInfoViews) {
            // For example, a stream with an empty shoutcast field gets that row set to GONE, while
            // the title row stays VISIBLE.
            view.setVisibility(TextUtils.isEmpty(view.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // A managed dialog is created once per id and then reused, so trackInfoViews is assigned
        // once.
        if (id == 2) {
            final Dialog dialog = new Dialog(this);
            dialog.setTitle(R.string.track_info);
            dialog.setContentView(R.layout.track_info);
            // The order here must match the fields array in updateTrackInfoFields.
            trackInfoViews = new TextView[]{
                    dialog.findViewById(R.id.track_info_title), dialog.findViewById(R.id.track_info_artist),
                    dialog.findViewById(R.id.track_info_album), dialog.findViewById(R.id.track_info_year),
                    dialog.findViewById(R.id.track_info_shoutcast), dialog.findViewById(R.id.track_info_description)};
            dialog.findViewById(R.id.track_info_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // dismissDialog hides the dialog but keeps it, so the next showDialog(2)
                    // reuses it through onPrepareDialog.
                    dismissDialog(2);
                }
            });
            return dialog;
        }
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            // Indeterminate, because the fetch reports no progress.
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.fetching_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), including reuse, so the dialog always shows the current
        // fields.
        if (id == 2) {
            updateTrackInfoFields(this);
            refreshTrackInfoView(this);
        }
    }
}
