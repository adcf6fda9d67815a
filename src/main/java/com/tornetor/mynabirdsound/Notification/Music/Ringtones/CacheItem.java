package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: where its file is, what state its download is in, whether it is
 * pinned (kept in the cache) and its priority.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * "" while the item has no file.
     */
    public String path = "";
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean pinned;
    public int priority;

    /**
     * The item with no path, given where there is no map or no such item.
     */
    public static CacheItem empty() {

        return new CacheItem();
    }
}
