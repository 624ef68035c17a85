/*
 * Each setter takes an item key, a value and, where asked, a state. download and mergeAndDelete
 * start work whose outcome arrives later, so callers get at most a boolean back.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.PendingIntent;

/**
 * What the audio cache offers to the rest of the app, through {@link ServiceBinder}.
 */
public interface AudioCacheManager {
    void setItemSize(String key, int size);

    void setItemSizeAndState(String key, int size, CacheItem.State state);

    void setItemState(String key, CacheItem.State state);

    void setItemDownloaded(String key, boolean downloaded);

    /**
     * Downloads the file at the given URI into the cache. Returns false when it can't be asked for.
     */
    boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Merges the cache saved in the given file with the current one and deletes that file.
     */
    void mergeAndDelete(String fileName);
}
