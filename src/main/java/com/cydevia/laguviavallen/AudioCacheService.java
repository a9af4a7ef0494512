package com.cydevia.laguviavallen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cydevia.laguviavallen.CacheItem.Status;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current AudioCacheMap. It hands downloads, loads and saves to separate
 * services, turns their local broadcasts into AudioCache broadcasts, and stays in the foreground
 * while downloads run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by all instances and indexed by cache filename. It is created lazily as a
     * ConcurrentHashMap, so lookups and updates may come from different threads.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * Prefix of the per-file boolean keys in the shared preferences. Example: file "a.cache" uses
     * key "notfound_a.cache".
     */
    private static final String AUDIO_CACHE_NOTFOUND = "notfound_";

    /**
    * Returns the default cache size used when a new AudioCacheMap is created.
    */
    static int getDefaultCacheSize() {
        // Size argument passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
    * The AudioCacheMap currently in use by the service.
    */
    AudioCacheMap currentCache;

    /*
     * The name of the current cache file.
     */
    String currentFileName = "";

    /**
     * In-flight load; an empty string means none. A repeated request for the same name is dropped,
     * and loader results for other names are ignored.
     */
    private String loadingFileName; // Filename being loaded
    /**
     * In-flight save; an empty string means none. It is cleared on the saver's SAVED, CANCELLED or
     * ERROR result for the same name.
     */
    private String savingFileName; // Filename being saved
    /**
     * Loaded once the running save reports its result. An empty string means nothing is queued.
     */
    private String queuedFileName = ""; // Filename queued for later loading
    /**
     * The cache is dirty while lastChangeTime > lastSavedTime. Both are wall-clock milliseconds
     * from System.currentTimeMillis.
     */
    private long lastChangeTime; // Time of the last change to the cache (used for determining dirty status)
    private long lastSavedTime; // Time of the last save of the cache (used for determining dirty status)
    private long savingStartTime; // Time the running save was requested

    /**
     * URLs with a download in progress. The set is reset to null when the last URL is removed, so
     * every read must handle null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Incremented once per startForegroundNotification call and decremented by
     * stopForegroundNotification as downloads finish, or at once when a request starts none. At
     * zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * The messaging manager used when communicating to the main application using Intents.
     **/
    LocalBroadcastManager localBroadcastManager;

    private StatusListener listener;

    /**
    * Gets the AudioCacheMap for the provided filename, if available in the cache index. Returns null if not present.
    * @param filename Identifies the cache by filename.
    */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        // A null or empty name, or an index not yet created, gives null.
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            result = cachesByName.get(filename);
        }
        return result;
    }

    /**
    * Registers a cache under a filename, or removes the registration if the cache is null.
    * @param filename Identifies the cache by filename.
    * @param cache The AudioCacheMap to register.
    */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
            if (cachesByName != null) {
                if (cache != null)
                    cachesByName.put(filename, cache);
                else
                    cachesByName.remove(filename);
            }
        }
    }

    /**
     * Returns true if the file has been marked as not found.
     **/
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        // filename must not be null here. An empty name returns false without reading the
        // preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(AUDIO_CACHE_NOTFOUND + filename, false);
            }
        }
        return result;
    }

/**
 * Counts an active download and keeps the service in the foreground with the given notification.
 **/
private void startForegroundNotification(Notification notification) {

    activeDownloads++;
    // Uses the same id as the progress updates, so one notification serves all downloads.
    startForeground(R.id.audio_download_notification, notification);
}

/**
 * Gives back the count of a finished (or never started) download. When the count reaches zero the
 * cache is saved if dirty and the foreground notification is removed; the notification is shared
 * by all downloads, so it stays while any remain.
 **/
private void stopForegroundNotification() {
    activeDownloads--;
    // Clamped so extra finish events cannot drive the count below zero. Example: two finishes for
    // one counted start leave the count at 0, not -1.
    if (activeDownloads <= 0) {
        activeDownloads = 0;
        saveIfChanged();
        stopForeground(true);
    }
}

/**
 * Marks the file as not found in the shared preferences.
 **/
private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(AUDIO_CACHE_NOTFOUND + filename, true);
                // apply writes asynchronously. The flag survives restarts until the preference is
                // removed.
                editor.apply();
            }
        }
    }
}

/*
 * Listener for deletions in the current cache.
 */
private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(String fileName, String path, boolean successful) {

        if (successful) {

            broadcastDeleted(fileName, path);

        } else {

            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    }
};

/**
*   Saves the current cache, but only if it has changed since the last save.
 */
private void saveIfChanged() {
    // Does nothing when no status change has happened since the last completed save.
    if (hasChangedSinceSave()) {
        startSaver(currentFileName, currentCache);
    }
}

/**
*   Registers the cache under the filename and starts saving it, unless that file is already being saved.
 */
private void startSaver(String filename, AudioCacheMap cache) {
    // A second request for the file already being saved is dropped. A save of a different file
    // replaces savingFileName, so a later SAVED, CANCELLED or ERROR for the earlier file no longer
    // matches and is ignored.
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the filename, not the map, so the map must be in the index
        // under that name before the saver starts.
        registerCache(filename, cache);
        saver.putExtra("com.cydevia.laguviavallen.extra.FILENAME", filename);
        savingFileName = filename;
        savingStartTime = System.currentTimeMillis();
        // On Android 8+ the started saver must call startForeground soon after this call.
        ContextCompat.startForegroundService(this, saver);
    }
}

/**
*   Returns true if the cache has changed since the last save operation.
 */
private boolean hasChangedSinceSave() {
    // Equal times count as saved.
    return lastChangeTime > lastSavedTime;
}

/**
*   Constructs a background service notification builder used to show download status.
 */
private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
        // Built once and reused, so progress updates keep these settings. The channel id must
        // match the one created in onCreate. setOnlyAlertOnce stops each progress update from
        // alerting again.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                  .setContentTitle(getString(R.string.status_downloading))
                                  .setCategory(Notification.CATEGORY_SERVICE)
                                  .setSmallIcon(android.R.drawable.stat_sys_download)
                                  .setTicker("")
                                  .setOnlyAlertOnce(true)
                                  .setOngoing(true)
                                  .setShowWhen(false);
    }
    return notificationBuilder;
}

/**
*   Returns the filename part of a path, which is the trailing string after the last occurrence of a slash or backslash,
    or the whole param value string if no such characters could be found - or an empty string if param is null.
    @param path Path containing either type of slash, and optionally a following filename.
 */
static String getFileNameFromPath(String path) {
    // Examples: "a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", and "a/b/" gives "".
    // Backslashes are looked for only when there is no forward slash, so "a/b\\c" gives "b\\c".
    int lastSlash;
    if (path == null) return "";
    lastSlash = path.lastIndexOf('/');
    if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
    if (lastSlash >= 0) path = path.substring(lastSlash + 1);
    return path;
}

/**
*   Adds an URL to the set of pending downloads, and creates the set if not already existing.
 */
private void addPendingDownload(String urlString) {
    // ArraySet ignores duplicates, so adding a URL already pending is harmless.
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(urlString);
}

/**
 * Saves the current cache under the given filename.
 */
final void saveFile(String filename) {
    startSaver(filename, currentCache);
}

/**
 * Sets the position of a cache item.
 * @param itemKey Key of the item, usually the cached file URL.
 * @param position The position of the item.
 */
public final void setItemPosition(String itemKey, int position) {
    if (currentCache != null) currentCache.setItemPosition(itemKey, position);
}

/**
 * Sets the position and the status of a cache item.
 * @param itemKey Key of the item, usually the cached file URL.
 * @param position The position of the item.
 * @param statusHint The status of the item.
 */
public final void setItemPositionAndStatus(String itemKey, int position, CacheItem.Status statusHint) {
    if (currentCache != null) currentCache.setItemPositionAndStatus(itemKey, position, statusHint);
}


/**
 * Sets the status of a cache item.
 * @param itemKey Key of the item, usually the cached file URL.
 * @param status The status of the item.
 */
public final void setItemStatus(String itemKey, Status status) {
    if (currentCache != null) currentCache.setItemStatus(itemKey, status);
}

final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.cydevia.laguviavallen.extra.FROM_URI", fromUri);
    intent.putExtra("com.cydevia.laguviavallen.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
}

private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.cydevia.laguviavallen.extra.FROM_URI", fromUri);
    intent.putExtra("com.cydevia.laguviavallen.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Switches the current cache to the one identified by the provided filename, and optionally merges the currently loaded cache into it.
 * If the provided filename cannot be found in the cache index, a new cache is registered and the file will be loaded.
 * @param filename The filename used to identify a cache set.
 * @param merge Set to true to merge the previously used cache into the new one.
 */
final void switchCurrent(String filename, boolean merge) {
    // If the name is not in the index, a new empty map is registered at once and the file is
    // loaded in the background. The previous cache is not merged on this path; merging happens
    // when LOADED arrives for a name that is still current.
    AudioCacheMap cache = getCache(filename);
    if (cache == null) {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        // Status changes on this map update lastChangeTime, which marks the cache dirty.
        currentCache.statusListener = statusListener;
        registerCache(filename, currentCache);
        loadFile(filename);
    } else {
        cache.deleteListener = mapListener;
        cache.statusListener = statusListener;
        // The identity check keeps a cache from being transferred into itself.
        if (merge && currentCache != null && cache != currentCache) {
            cache.transferFrom(currentCache);
        }
        currentCache = cache;
    }
    // Set last, and on both paths. The loader receiver switches only when the loaded name still
    // equals currentFileName.
    currentFileName = filename;
}

/**
 * Returns true when the URL is already pending, already cached with its file present, or a
 * download was started. Returns false with no current cache, an empty URL, or no connection.
 */
public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    boolean result = false;
    String toPath = "";
    // This check comes before startForegroundNotification, so a repeated request for a URL already
    // pending does not add to activeDownloads.
    if (isPendingDownload(fromUri)) return true;
    // Foreground starts before the cache and URL checks below. On Android 8+ startForeground must
    // follow a startForegroundService call within a short time.
    startForegroundNotification(getNotificationBuilder().setContentText("").build());
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
        if (!overwrite && currentCache.isCached(fromUri)) {
            toPath = currentCache.getItemPath(fromUri);
            // A cached entry whose file is gone falls through and is downloaded again.
            if (new File(toPath).exists()) {
                currentCache.setItemStatus(fromUri, Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                result = true;
            }
        }
        // When offline the item status is left unchanged and false is returned.
        if (!result && ConnectivityChecker.isOnline()) {
            currentCache.setItemStatus(fromUri, Status.QUEUED);
            // mkdirs returns false for an existing directory; that case is fine.
            new File(currentCache.getCacheDirectory()).mkdirs();
            String proposedPath = currentCache.createItemPath(fromUri);
            currentCache.setItemPath(fromUri, proposedPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.cydevia.laguviavallen.extra.FROM_URI", fromUri);
            intent.putExtra("com.cydevia.laguviavallen.extra.TO_PATH", currentCache.getItemPath(fromUri));
            intent.putExtra("com.cydevia.laguviavallen.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.cydevia.laguviavallen.extra.AUTOPLAY", autoplay);
            // Tags the request with the issuing cache so the receiver can tell whether the result
            // still belongs to the current cache.
            intent.putExtra("com.cydevia.laguviavallen.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.cydevia.laguviavallen.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.cydevia.laguviavallen.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The overwrite argument only skips the cache-hit check above. The downloader is
            // always sent OVERWRITE false, and an existing item path is replaced by a fresh
            // createItemPath result before the request goes out.
            intent.putExtra("com.cydevia.laguviavallen.extra.OVERWRITE", false);
            java.util.ArrayList<String> unacceptable = new java.util.ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.cydevia.laguviavallen.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            result = true;
            // The DOWNLOADING broadcast adds the same URL again, which the set ignores.
            addPendingDownload(fromUri);
        }
    }
    // No download was started: the count taken above is given back, as a finished download does.
    if (!isPendingDownload(fromUri)) stopForegroundNotification();
    return result;
}

public final String getCacheDirectory() {
    if (currentCache != null)
        return currentCache.getCacheDirectory();
    else return "";
}

/**
 * Starts loading the cache file with the given name, unless that file is already being loaded.
 * @param filename The file name of the cache to load.
 */
final void loadFile(String filename) {
    // loadingFileName is cleared by the loader receiver when a result for this name arrives.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.cydevia.laguviavallen.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loader);
        // Loading the queued name directly removes it from the queue.
        if (filename.equals(queuedFileName)) queuedFileName = "";
        /* The intent receiver will switch the current cache if the filenames match after loading */
    }
}

final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.cydevia.laguviavallen.extra.FROM_URI", fromUri);
    intent.putExtra("com.cydevia.laguviavallen.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
}

/**
*   Sets the flag of an item.
*/
public final void setItemFlag(String itemKey, boolean flag) {
    if (currentCache != null) currentCache.setItemFlag(itemKey, flag);
}

final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.cydevia.laguviavallen.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastErrorMessage(String fileName, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.cydevia.laguviavallen.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.cydevia.laguviavallen.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(intent);
}

final boolean isPendingDownload(String urlString) {
    return pendingDownloads != null && urlString != null && pendingDownloads.contains(urlString);
}

/**
 * Requests a file download without overwriting and without autoplay.
 * @param urlString The originating URL of the file to transfer.
 * @return Returns true if the file is already cached, already pending or the download was started, or false otherwise.
 */
public final boolean queueDownload(String urlString) {
    return startDownload(urlString, false, false, null);
}

/**
 * Requests the deletion of a cached file from the storage device.
 * @param key The key of the file (usually also the URL) to delete.
 */
public final boolean deleteFile(String key) {
    boolean result = false;
    // Returns true when the delete request is accepted. The outcome arrives later as a DELETED or
    // ERROR broadcast. The request is refused when offline or when the key is not cached.
    if (currentCache != null && key != null && key.length() > 0 && ConnectivityChecker.isOnline() && currentCache.isCached(key)) {
        result = true;
        final String path = currentCache.getItemPath(key);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean successful) {

                        if (successful) {
                            // A successful delete clears the flag and resets the status, in that
                            // order, before broadcasting.
                            currentCache.setItemFlag(key, false);
                            currentCache.setItemStatus(key, Status.READY);
                            broadcastDeleted(key, path);
                        } else {

                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                // No file left to delete
                currentCache.setItemFlag(key, false);
                // No broadcast is sent on this path.
                currentCache.setItemStatus(key, Status.READY);
            }
        }
    }
    return result;
}

/**
 * Fetches a cache item from the cache.
 * @param key Key of the item, usually the cached file URL.
 * @return Returns the CacheItem from the current cache, or an empty CacheItem if there is no current cache.
 */
public final CacheItem getCacheItem(String key) {
    if (currentCache != null) return currentCache.getCacheItem(key);
    else return CacheItem.createEmpty();
}

/**
 * Checks if the cache index contains an item with the corresponding key.
 * @param key Key of the item, usually the cached file URL.
 * @return Returns true if a cache item with the given key exists.
 */
public final boolean containsItem(String key) {
    if (currentCache != null) return currentCache.containsItem(key);
    else return false;
}

/**
 * Checks if the item with the corresponding key is cached.
 * @param key Key of the item, usually the cached file URL.
 * @return Returns true if the item is cached.
 */
public final boolean isCached(String key) {
    if (currentCache != null) return currentCache.isCached(key);
    else return false;
}

/**
 * Returns the path of a cache item.
 * @param key Key of the item, usually the cached file URL.
 * @return Returns the path of the cache item, or an empty string if there is no current cache.
 */
public final String getItemPath(String key) {
    if (currentCache != null) return currentCache.getItemPath(key);
    else return "";
}

/**
 * Returns the file name of a cache item.
 * @param key Key of the item, usually the cached file URL.
 * @return Returns the file name of the cache item, or an empty string if there is no current cache.
 */
public final String getItemFileName(String key) {
    if (currentCache != null) return currentCache.getItemFileName(key);
    else return "";
}

final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.cydevia.laguviavallen.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.cydevia.laguviavallen.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Each status change marks the cache dirty before broadcasting, then forwards to the listener if
 * one is set.
 */
private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String key, Status status) {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguviavallen.extra.STATUS", status.name());
        intent.putExtra("com.cydevia.laguviavallen.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null) listener.onStatusChanged(key, status);
    }
};

@Override
public IBinder onBind(Intent intent) {
    // Each bind returns a new binder around this service.
    return new ServiceBinder<AudioCacheService>(this);
}

@Override
public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Must exist before any notification on "audio_cache" is posted on Android 8+. Creating an
        // existing channel again does not reset the user's settings.
        NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    // The shared emptyCache is replaced by a map of this service's own.
    if (currentCache == null || currentCache == AudioCacheMap.emptyCache) currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    currentCache.statusListener = statusListener;

    // Each receiver is registered at most once per instance and unregistered in onDestroy.
    if (downloaderReceiver == null) {
        IntentFilter downloadFilter = new IntentFilter("com.cydevia.laguviavallen.FileDownloader.broadcast.DOWNLOADED");
        downloadFilter.addAction("com.cydevia.laguviavallen.FileDownloader.broadcast.DOWNLOADING");
        downloadFilter.addAction("com.cydevia.laguviavallen.FileDownloader.broadcast.PROGRESS");
        downloadFilter.addAction("com.cydevia.laguviavallen.FileDownloader.broadcast.CANCELLED");
        downloadFilter.addAction("com.cydevia.laguviavallen.FileDownloader.broadcast.ERROR");
        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
    }

    if (saverReceiver == null) {
        IntentFilter saverFilter = new IntentFilter("com.cydevia.laguviavallen.AudioCacheSaver.broadcast.SAVED");
        saverFilter.addAction("com.cydevia.laguviavallen.AudioCacheSaver.broadcast.CANCELLED");
        saverFilter.addAction("com.cydevia.laguviavallen.AudioCacheSaver.broadcast.ERROR");
        saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null) {
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Cleared when the receiver registers, so a stale name cannot block the next save.
            savingFileName = "";
        }
    }

    if (loaderReceiver == null) {
        IntentFilter loaderFilter = new IntentFilter("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.LOADED");
        loaderFilter.addAction("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        loaderFilter.addAction("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.CANCELLED");
        loaderFilter.addAction("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.ERROR");
        loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null) {
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
    }

    if (updaterReceiver == null) {
        IntentFilter updaterFilter = new IntentFilter("com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.SAVED");
        updaterFilter.addAction("com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.CANCELLED");
        updaterFilter.addAction("com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.ERROR");
        updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
    }
}

@Override public void onDestroy() {
    if (downloaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
    }
    if (saverReceiver != null) {
        localBroadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFileName = "";
    }
    if (loaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFileName = "";
    }
    if (updaterReceiver != null) {
        localBroadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
    }
    // Receivers are already unregistered here, so the SAVED result of this save never reaches this
    // instance and lastSavedTime is not updated by it. The listeners below are detached only after
    // the saver has been started.
    saveIfChanged();
    if (currentCache != null) {
        currentCache.statusListener = null;
        currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
}

@Override
public void onLowMemory() {
    super.onLowMemory();
}

/**
 * Called by the OS (when the service is started using startService).
 * @param intent The intent describing the operation to perform.
 * @param flags The flag for the operation.
 * @param startId The ID for the operation.
 * @return The commandflag the service should return.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // The action must not be null. With START_NOT_STICKY the system does not redeliver a null
    // intent.
    String op = intent.getAction();
    if (op.equals("com.cydevia.laguviavallen.AudioCache.action.START")) {
        /* Nothing more to do at the moment */
    } else if (op.equals("com.cydevia.laguviavallen.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
        // A missing or empty FILENAME falls back to the current cache file.
        if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            filename = currentFileName;
        // With ONLY_IF_CHANGED set, a clean cache is not saved.
        if (!intent.getBooleanExtra("com.cydevia.laguviavallen.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
            saveFile(filename);
    } else if (op.equals("com.cydevia.laguviavallen.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            filename = currentFileName;
        loadFile(filename);
    } else if (op.equals("com.cydevia.laguviavallen.AudioCache.action.SET_ITEM")) {
        /* Nothing to do here */
    } else if (op.equals("com.cydevia.laguviavallen.AudioCache.action.DOWNLOAD")) {
        startDownload(intent.getStringExtra("com.cydevia.laguviavallen.extra.FROM_URI"), intent.getBooleanExtra("com.cydevia.laguviavallen.extra.OVERWRITE", false), intent.getBooleanExtra("com.cydevia.laguviavallen.extra.AUTOPLAY", false), intent.getParcelableExtra("com.cydevia.laguviavallen.extra.AUTOPLAY_INTENT"));
    } else if (op.equals("com.cydevia.laguviavallen.AudioCache.action.DELETE")) {
        deleteFile(intent.getStringExtra("com.cydevia.laguviavallen.extra.FROM_URI"));
    }
    // After the process is killed the service is not restarted.
    return Service.START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

@Override
public boolean onUnbind(Intent intent) {
    return true; // onRebind is called when clients bind again
}

/**
 * Broadcast receiver for download events from a {@link FileDownloader} instance.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String issuerFileName = intent.getStringExtra("com.cydevia.laguviavallen.extra.AUDIO_CACHE_FILENAME");
        // sameFile means the download was started for the cache that is current now. A download
        // tagged with another cache is still handled here when the current cache holds the same
        // key.
        boolean sameFile = issuerFileName != null && issuerFileName.equals(currentFileName);
        if ("com.cydevia.laguviavallen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.FROM_URI");
            // currentCache is not null-checked here. onDestroy unregisters this receiver before it
            // sets currentCache to null.
            if (fromUri != null && fromUri.length() > 0 && (sameFile || currentCache.containsItem(fromUri))) {
                String toPath = intent.getStringExtra("com.cydevia.laguviavallen.extra.TO_PATH");
                currentCache.setItemStatus(fromUri, Status.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent downloading = new Intent();
                downloading.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.cydevia.laguviavallen.extra.FROM_URI", fromUri);
                downloading.putExtra("com.cydevia.laguviavallen.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloading);
            }
        }
        if ("com.cydevia.laguviavallen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (sameFile || currentCache.containsItem(fromUri)) {                
                    String toPath = intent.getStringExtra("com.cydevia.laguviavallen.extra.TO_PATH");
                    currentCache.setItemFlag(fromUri, true);
                    currentCache.setItemStatus(fromUri, Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.cydevia.laguviavallen.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.laguviavallen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) try {autoplayIntent.send();} catch (PendingIntent.CanceledException ce) {}
                    }
                    // Taken before the removal below, because isPendingDownload is false once the
                    // URL is removed.
                    boolean pending = sameFile || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only downloads this service counted are given back.
                    if (pending) stopForegroundNotification();
                }
                if (!sameFile) {            
                    // The file was downloaded for another cache, let the updater record it there
                    String backgroundPath = intent.getStringExtra("com.cydevia.laguviavallen.extra.TO_PATH");
                    // Forwarding needs the issuing cache name, the key and the path, all
                    // non-empty. Otherwise the other cache is not updated.
                    if (issuerFileName != null && !issuerFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && backgroundPath != null && !backgroundPath.isEmpty()) {
                        Intent backgroundDownload = new Intent("com.cydevia.laguviavallen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) backgroundDownload.putExtras(intent.getExtras());
                        // All downloader extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT
                        // reach the updater. The three extras set here override any copied ones
                        // with the same names.
                        backgroundDownload.putExtra("com.cydevia.laguviavallen.extra.AUDIO_CACHE_FILENAME", issuerFileName);
                        backgroundDownload.putExtra("com.cydevia.laguviavallen.extra.KEY", fromUri);
                        backgroundDownload.putExtra("com.cydevia.laguviavallen.extra.PATH", backgroundPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, backgroundDownload);
                    }
                }
            }
        }
        if ("com.cydevia.laguviavallen.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (sameFile || currentCache.containsItem(fromUri))) {
                long progressBytes = intent.getLongExtra("com.cydevia.laguviavallen.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.cydevia.laguviavallen.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.cydevia.laguviavallen.extra.TO_PATH");
                Notification n = getNotificationBuilder()
                                     .setContentText(getFileNameFromPath(toPath))
                                     .setProgress((int)totalBytes, (int)progressBytes, false)
                                     .build();
                // Same id as the foreground notification, so this replaces its content instead of
                // posting a second notification.
                notificationManager.notify(R.id.audio_download_notification, n);
            }
        }
        if ("com.cydevia.laguviavallen.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (sameFile || currentCache.containsItem(fromUri))) {
                currentCache.setItemStatus(fromUri, Status.CANCELLED);
                if (sameFile || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    stopForegroundNotification();
                }
            }
        }
        if ("com.cydevia.laguviavallen.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (sameFile || currentCache.containsItem(fromUri))) {
                currentCache.setItemStatus(fromUri, Status.ERROR);
                String errorMessage = intent.getStringExtra("com.cydevia.laguviavallen.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) broadcastErrorMessage(fromUri, errorMessage);
                else broadcastError();
                if (sameFile || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    stopForegroundNotification();
                }
            }
        }
    }
}

/**
 * Broadcast receiver for saved/cancelled/error events from an AudioCacheSaver instance.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cydevia.laguviavallen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
            // Results for a name other than the one being saved are ignored.
            if (filename != null && filename.equals(savingFileName)) {
                // The save holds the changes made before it was requested; a later change keeps
                // the cache dirty.
                lastSavedTime = savingStartTime;
                Intent saved = new Intent();
                saved.setAction("com.cydevia.laguviavallen.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.cydevia.laguviavallen.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(saved);
                savingFileName = "";
                // A load queued while saving starts only after the save reports a result.
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName); // Load the file queued during the save
                    queuedFileName = "";
                }
            }
        }
        if ("com.cydevia.laguviavallen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
            if (filename != null && filename.equals(savingFileName)) {
                broadcastCancelled(filename);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName); // Load the file queued during the save
                    queuedFileName = "";
                }
            }
        }
        if ("com.cydevia.laguviavallen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
            if (filename != null && filename.equals(savingFileName)) {
                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName); // Load the file queued during the save
                    queuedFileName = "";
                }
            }
        }
    }
}

/**
 * Broadcast receiver for loaded/notfound/cancelled/error events from an AudioCacheLoader instance.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
            if (!intent.getBooleanExtra("com.cydevia.laguviavallen.extra.MERGE_AND_DELETE", false)) {
                // A load that finishes after the current file name has changed is ignored, and the
                // map stays only in the index; the load no longer counts as in flight.
                if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                    // merge true moves the items of the cache that was current during loading into
                    // the loaded map, unless both are the same object.
                    switchCurrent(fileName, true);
                    if (fileName.equals(queuedFileName)) queuedFileName = "";
                    // Marks the cache dirty so the merged contents are written by the next
                    // saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    loadingFileName = "";
                }
            } else {
                boolean success = false;
                // Merge-and-delete folds the loaded file into the current cache. The current
                // cache's items are transferred into the loaded map, that map becomes current
                // under currentFileName, and the loaded file is deleted, marked not found and
                // dropped from the index. A file that is the current one is never merged into
                // itself.
                if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                    AudioCacheMap cache = getCache(fileName);
                    if (cache != null) {
                        cache.deleteListener = mapListener;
                        cache.statusListener = statusListener;
                        if (cache != currentCache && currentCache != null)
                            cache.transferFrom(currentCache);
                        currentCache = cache;
                        // After this the same map is indexed under currentFileName, and the loaded
                        // name is removed from the index a few lines below.
                        registerCache(currentFileName, currentCache); // Register the merged cache under the current file name
                        // Cache files sit in the app's private files directory.
                        File f = getFileStreamPath(fileName);
                        String oldPath = f.getAbsolutePath();
                        if (f.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean successful) { }
                            });
                            deleter.execute(oldPath);
                        }
                        markNotFound(AudioCacheService.this, fileName); // Remember that this file was merged and removed
                        if (fileName.length() > 0 && cachesByName != null)
                            cachesByName.remove(fileName);
                        success = true;
                    }
                }
                if (success) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                }
            }
        }
        if ("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
            if (fileName != null && fileName.equals(loadingFileName)) {
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
        }
        if ("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
            if (!intent.getBooleanExtra("com.cydevia.laguviavallen.extra.MERGE_AND_DELETE", false)) {
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError(); // A missing file is reported as an error
                    loadingFileName = "";
                }
            } else {
                // In merge mode a missing file is only marked; nothing is broadcast.
                markNotFound(AudioCacheService.this, fileName);
            }
        }
        if ("com.cydevia.laguviavallen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.cydevia.laguviavallen.extra.FILENAME");
            // In merge mode loader errors are not reported.
            if (!intent.getBooleanExtra("com.cydevia.laguviavallen.extra.MERGE_AND_DELETE", false)) {
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}

/**
 * Broadcast receiver for events from an {@link AudioCacheUpdater}, which records downloads made for caches other than the current one.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.KEY");
            if (fromUri != null && fromUri.length() > 0) {
                String toPath = intent.getStringExtra("com.cydevia.laguviavallen.extra.PATH");
                if (intent.getBooleanExtra("com.cydevia.laguviavallen.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.laguviavallen.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) try {autoplayIntent.send();} catch (PendingIntent.CanceledException ce) { }
                }
                if (isPendingDownload(fromUri)) {
                    // isPendingDownload returned true, so pendingDownloads is not null here.
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    broadcastDownloaded(fromUri, toPath);
                    stopForegroundNotification();
                } else {
                    // Non-pending downloads are still announced but do not touch activeDownloads.
                    broadcastDownloaded(fromUri, toPath);
                }
            }
        }
        if ("com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.KEY");
            if (fromUri != null && fromUri.length() > 0) {
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    stopForegroundNotification();
                }
            }
        }
        if ("com.cydevia.laguviavallen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.cydevia.laguviavallen.extra.KEY");
            if (fromUri != null && fromUri.length() > 0) {
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    stopForegroundNotification();
                }
            }
        }
    }
}

}
