/*
 * Declares the per-key cache operations the screen calls, each keyed by a string, plus a listener
 * told of status changes.
 */
package com.velneto.lounesmatoub;

/** What the screen asks of the download cache. */
public interface AudioCacheApi {
    boolean hasItem(String key);

    boolean isInCache(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void updateProgress(String key, int progress);

    boolean downloadDefault(String key);

    String getFilePath(String key);

    void setKeepFlag(String key, boolean flag);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
