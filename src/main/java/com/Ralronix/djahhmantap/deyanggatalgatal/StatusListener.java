/*
 * Callback that takes the changed item's key and its new CacheItem state.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

/**
 * Told of each state change of a cache item.
 */
public interface StatusListener {
    void statusChanged(String key, CacheItem.State state);
}
