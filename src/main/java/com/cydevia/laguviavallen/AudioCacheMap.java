/*
 * Keeps cache items by key in least-recently-used order and evicts beyond a fixed size. Evicting
 * an item deletes its file in the background and reports through deleteListener. Setters create
 * missing items on demand, so any setter may evict. writeTo and readFrom store the map as
 * tab-separated lines, which the loader, saver and updater use.
 */
package com.cydevia.laguviavallen;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: CacheItems by key, holding at most size items. Adding one more drops the least
 * recently used item and deletes its file. The methods are synchronized because the service, the
 * saver and the updater use a map from different threads.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String fileName, String path, boolean successful);
    }

    /**
     * Holds nothing: with size 0, any new entry is evicted right after it is inserted.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Called inside the synchronized setters, so it runs on the caller's thread while the map's
     * lock is held.
     */
    StatusListener statusListener;
    /**
     * Called on the main thread once a background delete finishes, with the item's key, its path
     * and whether the delete succeeded.
     */
    DeleteListener deleteListener;

    /**
     * Maximum number of items kept; a value of 0 keeps none.
     */
    private final int size;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            // Runs after a new key is inserted. With size 2 and keys A and B, putting C gives 3
            // entries, which is more than 2, so A's file is deleted and A is dropped.
            if (size() <= size) return false;
            deleteItemFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    private void deleteItemFile(final String key, final String path) {
        // Deletes nothing for an empty path or a missing file, and then deleteListener isn't
        // called either.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean successful) {
                    if (deleteListener != null) deleteListener.onDeleted(key, path, successful);
                }
            }).execute(path);
        }
    }

    /**
     * Returns the item under the key, adding a new one when the key is new.
     */
    private CacheItem obtainItem(final String key) {
        // get also marks the item as most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The field is set before the listener is told, so the listener sees the new status.
     */
    private void changeStatus(final String key, final CacheItem item, final CacheItem.Status status) {
        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    synchronized void setItemStatus(final String key, final CacheItem.Status status) {
        changeStatus(key, obtainItem(key), status);
    }

    synchronized void setItemPosition(final String key, final int position) {
        obtainItem(key).position = position;
    }

    synchronized void setItemPositionAndStatus(final String key, final int position, final CacheItem.Status status) {
        final CacheItem item = obtainItem(key);
        item.position = position;
        changeStatus(key, item, status);
    }

    synchronized void setItemPath(final String key, final String path) {
        obtainItem(key).path = path;
    }

    synchronized void setItemFlag(final String key, final boolean flag) {
        obtainItem(key).flag = flag;
    }

    synchronized boolean containsItem(final String key) {
        // containsKey does not change the access order, unlike the getters.
        return items.containsKey(key);
    }

    /**
     * True when the item is present and flagged as holding its downloaded file.
     */
    synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    synchronized String getItemPath(final String key) {
        final CacheItem item = items.get(key);
        // An unknown key gives an empty path, not null.
        return item != null ? item.path : "";
    }

    /**
     * Needs no lock of its own, because getItemPath is synchronized.
     */
    String getItemFileName(final String key) {
        return AudioCacheService.getFileNameFromPath(getItemPath(key));
    }

    synchronized CacheItem getCacheItem(final String key) {
        final CacheItem item = items.get(key);
        // The empty item for an unknown key is not stored, so changing it doesn't affect the map.
        return item != null ? item : CacheItem.createEmpty();
    }

    /**
     * The folder that downloads go to: the app's own folder in the shared music folder.
     */
    String getCacheDirectory() {
        // Only builds the path; the folder isn't created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "laguviavallen").getPath();
    }

    /**
     * A path in the cache folder named after the URL's file name, numbered when a file has it.
     */
    String createItemPath(final String key) {
        // If the name taken from the URL's path is song.mp3 and that file exists, it tries
        // 1_song.mp3, then 2_song.mp3, until a name is free.
        String name = AudioCacheService.getFileNameFromPath(Uri.parse(key).getPath());
        if (name.length() == 0) name = "audio";
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Copies the other map's items in; they replace the items with the same keys.
     */
    void transferFrom(final AudioCacheMap other) {
        // The copies are taken under the other map's lock and inserted under this map's lock, and
        // the two locks are never held together. The maps also share no mutable items afterwards.
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final CacheItem copy = new CacheItem();
                copy.path = entry.getValue().path;
                copy.position = entry.getValue().position;
                copy.status = entry.getValue().status;
                copy.flag = entry.getValue().flag;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            // The items are inserted in the other map's usage order and become this map's most
            // recent ones. Inserting them may evict this map's oldest items and delete their
            // files.
            items.putAll(copies);
        }
    }

    /**
     * Writes one line per item, least recently used first: key, path, position, status and flag,
     * separated by tabs.
     */
    synchronized void writeTo(final OutputStream stream) throws IOException {
        final Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // A line such as "k\t/music/a.mp3\t1200\tDOWNLOADED\ttrue". Iterating over the entries
            // does not change the access order.
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.position + "\t" + item.status.name() + "\t" + item.flag + "\n");
        }
        // Flushes but does not close; the caller owns and closes the stream.
        writer.flush();
    }

    /**
     * Reads the lines that writeTo wrote and adds their items.
     */
    synchronized void readFrom(final InputStream stream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so every line must contain exactly four
            // tabs. For example, "k\t\t0\tREADY\tfalse" splits into five fields with an empty
            // path.
            final String[] fields = line.split("\t", -1);
            if (fields.length != 5) throw new IOException("Malformed cache line: " + line);
            final CacheItem item = new CacheItem();
            item.path = fields[1];
            try {
                item.position = Integer.parseInt(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
            } catch (IllegalArgumentException e) {
                // A bad number throws NumberFormatException and an unknown status name throws
                // IllegalArgumentException; both are caught here because the first is a subclass
                // of the second.
                throw new IOException("Malformed cache line: " + line, e);
            }
            // Any text other than "true", in any letter case, reads as false without an error.
            item.flag = Boolean.parseBoolean(fields[4]);
            // Lines arrive oldest first, so the usage order is restored; a repeated key keeps the
            // later line. Lines read before a malformed one stay in the map.
            items.put(fields[0], item);
        }
    }
}
