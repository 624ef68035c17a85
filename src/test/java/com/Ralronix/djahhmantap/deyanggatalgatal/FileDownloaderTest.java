/*
 * Tests AudioCacheService's download, cache, delete and cancel paths end to end against a real
 * HTTP server on the loopback interface. Each response body is built from the request path, so the
 * test can recompute expected file contents with body. The Host runs any service the code starts
 * and delivers local broadcasts. A receiver records each broadcast as an action and URI string,
 * and tests poll with await until the expected strings or item states appear. Two latches let a
 * test hold the server in the middle of a response for the cancel case.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads into the audio cache from a local server, through AudioCacheService's public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Common prefix of the cache broadcast actions; the receiver strips it, so entries read as the
     * bare action name, a space and the URI.
     */
    private static final String BROADCAST = "com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.";
    /**
     * One entry per broadcast in arrival order; tests only check membership, so duplicates and
     * order never matter.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Counted down by the server thread once the first 65,536 bytes of a slow response are
     * flushed, so the cancel test knows the transfer is underway.
     */
    private final CountDownLatch sending = new CountDownLatch(1);
    /**
     * Holds a slow response after its first part until the test counts it down or 20 seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Host host = new Host();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing FROM_URI extra becomes the text "null" through string concatenation.
            received.add(intent.getAction().substring(BROADCAST.length()) + " "
                    + intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI"));
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Rebuilt on every request, so it always matches what the tests compare against.
            byte[] body = body(path);
            // Only paths ending in .html are served as text/html, the case both error tests rely
            // on.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full length is declared up front, so a slow response cut off early falls short
            // of its stated size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int start = 0;
                // For "/slow.mp3" the body is 1,000,000 bytes: 65,536 go out first, and the
                // remaining 934,464 follow only after release.
                if (path.startsWith("/slow")) {
                    start = 65536;
                    out.write(body, 0, start);
                    out.flush();
                    sending.countDown();
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(body, start, body.length - start);
            } catch (IOException | InterruptedException e) {
                // the client has gone
            }
        });
        server.start();
        // Only these four actions, with the default category, reach the receiver.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // create runs onCreate without any start command; work the service starts is run later by
        // Host.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Frees a server thread still waiting inside a slow response before the server is stopped.
        release.countDown();
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void downloadsFilesOnceAndDeletesThem() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        assertTrue(service.download(a));
        assertTrue(service.download(b));
        // Each body is "/a.mp3 " repeated 5000 times, 35,000 bytes, so an exact match shows the
        // whole response was stored.
        await(() -> received.contains("DOWNLOADED " + a) && received.contains("DOWNLOADED " + b));
        File fileA = new File(service.getItemPath(a));
        assertArrayEquals(body("/a.mp3"), Files.readAllBytes(fileA.toPath()));
        assertArrayEquals(body("/b.mp3"), Files.readAllBytes(new File(service.getItemPath(b)).toPath()));
        assertNull(downloadNotification());

        // Still returns true for a cached item; the outcome arrives as ALREADY_IN_CACHE instead of
        // a new download.
        assertTrue(service.download(a));
        await(() -> received.contains("ALREADY_IN_CACHE " + a));
        // An empty address is refused at once, and no notification is left behind for it.
        assertFalse(service.download(""));
        assertNull(downloadNotification());
        // Deleting an address that was never downloaded returns false.
        assertFalse(service.deleteFromCache(url("/unknown.mp3")));
        assertTrue(service.deleteFromCache(a));
        await(() -> received.contains("DELETED " + a));
        assertFalse(fileA.exists());
        assertFalse(service.isItemDownloaded(a));
    }

    @Test
    public void htmlResponseEndsInError() throws Exception {
        String page = url("/page.html");
        assertTrue(service.download(page));
        await(() -> received.contains("ERROR null")); // this broadcast has no FROM_URI
        // The item stays known with state ERROR, and no file is kept at its path.
        assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getItemPath(page)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void failedDownloadIsReleasedAfterACacheSwitch() throws Exception {
        String page = url("/page.html");
        // The second switch comes before any await lets Host run the started download, and the
        // item must still leave the pending set.
        service.switchToFile("before-switch");
        assertTrue(service.download(page));
        service.switchToFile("after-switch");
        await(() -> !service.isPending(page));
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String slow = url("/slow.mp3");
        assertTrue(service.download(slow));
        // Waits until the server has flushed its first part and the service reports DOWNLOADING,
        // so the cancel hits a transfer in progress.
        await(() -> sending.getCount() == 0 && service.getItem(slow).state == CacheItem.State.DOWNLOADING);
        service.cancelDownload(slow);
        await(() -> true); // hands the CANCEL to FileDownloader before the server goes on
        release.countDown();
        // The remaining bytes are sent only after the cancel, and the item must still end as
        // CANCELLED with no file.
        await(() -> service.getItem(slow).state == CacheItem.State.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertNull(downloadNotification());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] body(String path) {
        // "/a.mp3" gives 7 × 5000 = 35,000 bytes; a slow body must be larger than the 65,536 bytes
        // sent before the pause.
        return (path + " ").repeat(path.startsWith("/slow") ? 100000 : 5000).getBytes();
    }

    /**
     * Returns the notification posted under the download id, or null when none is showing.
     */
    private Object downloadNotification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(AudioCacheService.DOWNLOAD_NOTIFICATION_ID);
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Fails the test when the condition is not met within 20 seconds.
        assertTrue(host.runUntil(condition, 20000));
    }
}
