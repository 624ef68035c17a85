/*
 * Saves a registered cache to disk on the service's worker thread. A notification keeps the
 * service in the foreground from the start of a request until its result has been broadcast. The
 * static write and startForeground are shared with AudioCacheUpdater, so both services write the
 * same format and post the same notification id.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's private files and
 * answers with SAVED or ERROR. It is started as a foreground service, so it stays in the
 * foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
        // Starts as ERROR, so both a name with no registered cache and a failed write are answered
        // as ERROR.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache != null) {
                write(this, fileName, cache);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The argument true also removes the notification, and this runs after the broadcast on
        // every path.
        stopForeground(true);
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            cache.write(out);
        }
    }

    /**
     * Puts the service in the foreground with the audio cache's notification.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
        // One notification id serves both services, so a save and an update running close together
        // share a single notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
