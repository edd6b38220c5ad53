package com.velneto.lounesmatoub;

/** The cache's record of one track, keyed by its URI in AudioCacheMap. */
public class CacheItem {
    public boolean downloaded;
    public Status status = Status.NONE;
    /** File name inside the cache directory, "" when none. */
    public String filePath = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }
}
