/*
 * Runs on the worker thread of the IntentService, one request at a time. It reads the private file
 * named by FILENAME into a new AudioCacheMap through the static read, and gives that map to
 * AudioCacheService. It then reports the outcome by a local broadcast whose action ends in the
 * result word. AudioCacheUpdater reuses read when no cache is registered under a name.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with
 * {@link AudioCacheService#registerCache} under the file's name. It answers with LOADED,
 * FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed back, defaulting to false, so the receiver of the
        // broadcast can tell what the load was for.
        broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the named cache file. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // The new map has the default capacity and no delete listener, so items dropped while
            // the file is read past that capacity are reported to no one.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.read(in);
            return cache;
        }
    }
}
