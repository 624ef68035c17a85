/*
 * An entry's state, size, path and downloaded flag are public mutable fields, changed in place by
 * AudioCacheMap.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

/**
 * One entry of an {@link AudioCacheMap}: the state of its file, the file's size and path, and
 * whether the file has been downloaded.
 */
public class CacheItem {
    /**
     * Saved files store these constant names and read them back with valueOf, so renaming or
     * removing a constant makes older files fail to load.
     */
    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public State state = State.READY;
    public int size;
    public String path = "";
    public boolean downloaded;

    /**
     * Returns a new item with no file: READY, size 0, an empty path, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
