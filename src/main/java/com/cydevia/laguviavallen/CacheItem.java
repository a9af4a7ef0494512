/*
 * A mutable cache record: file path, position, download status and a held-file flag. A new item is
 * READY with an empty path.
 */
package com.cydevia.laguviavallen;

/**
 * One entry of an AudioCacheMap, stored under its key (usually the URL of the cached file).
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Path of the downloaded file; empty when none was assigned.
     */
    String path = "";
    int position;
    Status status = Status.READY;
    /**
     * True while the downloaded file is held.
     */
    boolean flag;

    /**
     * Returns a new object each time, so callers can change it without touching anything shared.
     */
    static CacheItem createEmpty() {
        return new CacheItem();
    }
}
