/*
 * Handles one request at a time on the worker thread, while a foreground notification is shown. It
 * finds the cache three ways in turn: the registered map, then the file, then a new empty map. It
 * marks the key, writes the whole map back through AudioCacheSaver.write, and broadcasts the
 * result. The request's playback extras are echoed so the receiver can go on to play the
 * downloaded track.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded at PATH in the cache registered under AUDIO_CACHE_FILENAME, or else in the one that
 * file holds, and the cache is saved to that file. It answers with SAVED or ERROR, with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.KEY");
        String path = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.PATH");
        String result = "ERROR";
        try {
            // A registered cache is changed in place, so anyone holding that map sees the update
            // and gets any status callback.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    // Any read failure other than a missing file falls through to ERROR, and then
                    // nothing is written.
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // no file yet: the cache starts with this item
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The first setter adds the key if it is absent and may trim the oldest items. Setting
            // the state last means a status listener only hears DOWNLOADED once the path and the
            // flag are already set.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cache);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.KEY", key);
        broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.PATH", path);
        broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY",
                intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY", false));
        broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
