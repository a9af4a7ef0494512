/*
 * Callback receiving a cache key and the status just set.
 */
package com.cydevia.laguviavallen;

/**
 * Told about each status that is set on an item of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
