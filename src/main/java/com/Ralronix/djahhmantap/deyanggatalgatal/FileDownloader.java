/*
 * onStartCommand runs on the main thread for every intent before the IntentService queues it, so
 * it records requests in queued and cancels in cancelled. Those sets are concurrent because the
 * worker thread reads them while the main thread writes them. onHandleIntent then runs queued
 * downloads one at a time and clears both marks for a URI in its finally block. A later request
 * for the same URI therefore starts with no cancel mark.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on a worker thread, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED by local broadcast.
 * CANCEL is acted on in onStartCommand, on the main thread, so it reaches a queued download as
 * well as the running one. A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.Ralronix.djahhmantap.deyanggatalgatal.extra.";
    private static final String BROADCAST_PREFIX = "com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.action.CANCEL";
    /**
     * Progress is broadcast at most this often, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * URIs of the downloads queued or running, and of those among them to cancel.
     */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * A URI is only marked here while it is in queued. A cancel for a URI that is neither queued
     * nor running is dropped, so it cannot affect a later download.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (fromUri != null && queued.contains(fromUri)) {
                    cancelled.add(fromUri);
                }
            } else if (fromUri != null) {
                queued.add(fromUri);
            }
        }
        // The cancel intent is queued like any other intent, so onHandleIntent has to skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        try {
            // A download cancelled while still queued is never started. It goes straight to the
            // delete and the CANCELLED broadcast.
            if (!cancelled.contains(fromUri)) {
                broadcast(intent, "DOWNLOADING");
                download(intent, fromUri, file);
            }
            // Checked again because a cancel during the copy only stops the loop, without any
            // exception, leaving a partial file.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            file.delete();
            Intent error = result(intent, "ERROR");
            // Some IOExceptions carry no message, in which case the exception's string form is
            // sent instead.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Runs after every outcome, so the marks never outlive the request.
            queued.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    /**
     * Writes the response body to file, reporting progress, until done or cancelled.
     */
    private void download(Intent intent, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails. For example, 404/100 is 4 and 304/100 is 3.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            // Is -1 when the server sends no length. In that case done never equals total, and
            // progress is paced by time alone.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // buffer.
                for (int read; !cancelled.contains(fromUri) && (read = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. done == total
                    // forces a report for the final chunk even inside the interval.
                    if (now - lastProgress >= PROGRESS_INTERVAL || done == total) {
                        lastProgress = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns a broadcast of the given result, with the request's FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent result(Intent request, String result) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's extras lets receivers match each broadcast to its download. A
        // string extra missing from the request is passed on as null.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            broadcast.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        return broadcast;
    }

    private void broadcast(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, result));
    }
}
