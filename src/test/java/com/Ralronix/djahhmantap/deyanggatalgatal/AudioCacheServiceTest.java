/*
 * Drives AudioCacheService under Robolectric the way the app does, through start intents and
 * direct calls, and checks results by the names of its local broadcasts. restart builds a fresh
 * service instance after registering cache file names, and await polls the host until a given
 * broadcast arrives. Files written by one instance are read back by the next, so save, load, merge
 * and download are checked across restarts.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache's files and items, through AudioCacheService's intents and public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name starts with this package prefix.
     */
    private static final String PREFIX = "com.Ralronix.djahhmantap.deyanggatalgatal.";
    private static final String SONG = "http://songs.test/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final Host host = new Host();
    private ServiceController<AudioCacheService> controller;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String result : new String[]{"SAVED", "LOADED", "DELETED", "DOWNLOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + result);
        }
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the last part of the action is kept, so the list holds names such as SAVED
                // or LOADED.
                broadcasts.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    /**
     * Starts a new instance of the service, as after a restart of the app: the caches registered
     * before are gone.
     */
    private AudioCacheService restart(String... registered) {
        // The previous instance is destroyed before the next is created, so the two never run side
        // by side.
        if (controller != null) {
            controller.destroy();
        }
        for (String fileName : registered) {
            AudioCacheService.registerCache(fileName, null);
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    private void await(String broadcast) throws Exception {
        // Only broadcasts that arrive after this call count, so an earlier SAVED can't satisfy a
        // later wait. The awaited broadcast must not have been sent before await is reached.
        int count = broadcasts.size();
        assertTrue(broadcast, host.runUntil(() -> broadcasts.subList(count, broadcasts.size()).contains(broadcast), 10000));
    }

    @Test
    public void savedCacheLoadsBackThroughSwitchAndLoad() throws Exception {
        AudioCacheService service = restart();
        service.setItemSizeAndState(SONG, 1234, CacheItem.State.DOWNLOADED);
        service.setItemDownloaded(SONG, true);
        // Item data set directly is written to a named file through the start intent. The next
        // instance lacks the item until it loads that file.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "saved"), 0, 1);
        await("SAVED");
        assertTrue(app.getFileStreamPath("saved").exists());

        service = restart("saved");
        assertFalse(service.isItemPresent(SONG));
        service.setItemSize("http://songs.test/unsaved.mp3", 5);
        // Loading the file adds its items without dropping unsaved.mp3, which was set in memory
        // beforehand. The item's size and downloaded flag come back as they were saved.
        service.switchToFile("saved");
        await("LOADED");
        // onBind hands out this same instance, which is checked through the ServiceBinder.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        assertTrue(bound.isItemPresent(SONG));
        assertTrue(bound.isItemDownloaded(SONG));
        assertEquals(1234, bound.getItem(SONG).size);
        assertTrue(bound.isItemPresent("http://songs.test/unsaved.mp3"));

        // A second load through the LOAD_CACHE intent, given no file name, keeps the item's
        // DOWNLOADED state.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 1);
        await("LOADED");
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(SONG).state);
    }

    @Test
    public void changeAfterASwitchStaysUnsavedWhenTheOldFileIsSaved() throws Exception {
        AudioCacheService service = restart("old-file", "new-file");
        service.switchToFile("old-file");
        service.switchToFile("new-file");
        // The SAVED awaited after this change must not count the change as saved. The
        // ONLY_IF_CHANGED save below still has to write new-file.
        service.setItemState(SONG, CacheItem.State.DOWNLOADED);
        await("SAVED");
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        await("SAVED");
        assertTrue(app.getFileStreamPath("new-file").exists());
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFilesItems() throws Exception {
        AudioCacheService service = restart();
        // SONG exists only in other, and b.mp3 only in the new instance's memory. After the merge
        // both must be present and the file must be gone.
        service.setItemSize(SONG, 1);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "other"), 0, 1);
        await("SAVED");

        service = restart("other");
        service.setItemSize("http://songs.test/b.mp3", 2);
        service.mergeAndDelete("other");
        await("LOADED");
        // The file may still exist when LOADED arrives, so its absence is polled rather than
        // checked once.
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("other").exists(), 10000));
        assertTrue(service.isItemPresent(SONG));
        assertTrue(service.isItemPresent("http://songs.test/b.mp3"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // Port 0 lets the system pick a free loopback port. The handler sends a three-byte body
        // with a matching Content-Length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[]{1, 2, 3});
            }
        });
        server.start();
        try {
            String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/c.mp3";
            AudioCacheService service = restart("first", "second");
            service.switchToFile("first");
            assertTrue(service.download(song));
            // The switch happens before the download ends, yet the finished item must be recorded
            // in first, not in the now current second.
            service.switchToFile("second");
            await("DOWNLOADED");
            assertFalse(service.isItemPresent(song));

            service = restart("first", "second");
            service.switchToFile("first");
            await("LOADED");
            assertTrue(service.isItemDownloaded(song));
            // A new instance that loads first sees the item as downloaded, and the file on disk
            // holds exactly the three bytes that were served.
            assertEquals(3, Files.size(new File(service.getItemPath(song)).toPath()));
        } finally {
            server.stop(0);
        }
    }
}
