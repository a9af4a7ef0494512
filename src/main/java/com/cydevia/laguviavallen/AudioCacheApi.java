/*
 * Declares the calls a bound client can make on the cache service: start or queue a download,
 * delete a file, read the cache folder, and read or set an item's path, position, status and flag
 * by key.
 */
package com.cydevia.laguviavallen;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean queueDownload(String urlString);
    boolean deleteFile(String key);
    String getCacheDirectory();
    CacheItem getCacheItem(String key);
    boolean containsItem(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemFileName(String key);
    void setItemPosition(String itemKey, int position);
    /**
     * The setters take the same arguments as AudioCacheMap's setters of the same names.
     */
    void setItemPositionAndStatus(String itemKey, int position, CacheItem.Status statusHint);
    void setItemStatus(String itemKey, CacheItem.Status status);
    void setItemFlag(String itemKey, boolean flag);
}
