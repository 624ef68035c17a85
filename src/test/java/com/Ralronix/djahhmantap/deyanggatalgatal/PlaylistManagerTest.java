/*
 * Runs the same scenarios against both playlist manager services. Each row of managers supplies
 * the service class, its action prefix, and the static setter and getter of its current playlist.
 * Requests are explicit intents started through the application and run by Host, and results come
 * back as local broadcasts collected in arrival order. The list is never cleared within a test, so
 * each run waits for a cumulative count and tests read results by index.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The jobs of both playlist managers, each asked for by intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by all request and result extras of both managers.
     */
    private static final String EXTRA = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row's four values go to the constructor in order, and "{0}" names each run after
        // its class.
        return Arrays.asList(new Object[][]{
                {Audioplayer_1617507281_90bf82d6ad_PlaylistManager.class,
                        Audioplayer_1617507281_90bf82d6ad_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audioplayer_1617507281_90bf82d6ad_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1617507281_90bf82d6ad_PlaylistManager::getCurrentPlaylist},
                {Audioplayer_1603790248_eb77b64c0f_PlaylistManager.class,
                        Audioplayer_1603790248_eb77b64c0f_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audioplayer_1603790248_eb77b64c0f_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1603790248_eb77b64c0f_PlaylistManager::getCurrentPlaylist}});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Host host = new Host();

    public PlaylistManagerTest(Class<? extends Service> manager, String prefix,
                               Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        this.manager = manager;
        this.prefix = prefix;
        this.setCurrent = setCurrent;
        this.current = current;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static state, so it is cleared before each test to keep earlier
        // runs from leaking in.
        setCurrent.accept(null);
    }

    private Intent request(String action, String filename) {
        // The action is prefix + "action." + name; a null filename just stores a null extra.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Starts the request and returns the broadcasts up to the count-th.
     */
    private List<Intent> run(Intent request, int count) throws Exception {
        app.startService(request);
        // Fails after 10 seconds; returns the whole list, not only the new entries.
        assertTrue(host.runUntil(() -> broadcasts.size() >= count, 10000));
        return broadcasts;
    }

    private String result(Intent broadcast) {
        // A broadcast without STATUS reads like "PLAYLIST_SAVED null".
        return broadcast.getAction().substring((prefix + "broadcast.").length()) + " "
                + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Playlist expandAndSave(String filename) throws Exception {
        // EXPAND works on the current playlist, so one is set first; its id "list-1" is what LOAD
        // reports later.
        setCurrent.accept(new Playlist("list-1", "Songs"));
        // Waits for two broadcasts, EXPANDED and then SAVED, because saving follows the expansion.
        run(request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
        return current.get();
    }

    @Test
    public void expandSavesAPlaylistThatLoadsBack() throws Exception {
        Playlist expanded = expandAndSave("songs");
        assertEquals("PLAYLIST_EXPANDED null", result(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED null", result(broadcasts.get(1)));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
        // The expanded playlist is also handed to AudioService as the very same object.
        assertSame(expanded, AudioService.playlist);
        // readStatus is static on each class, so the one matching the manager under test is
        // called.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1617507281_90bf82d6ad_PlaylistManager.class == manager
                ? Audioplayer_1617507281_90bf82d6ad_PlaylistManager.readStatus(app)
                : Audioplayer_1603790248_eb77b64c0f_PlaylistManager.readStatus(app));

        // Cleared so the titles checked next can only come from the file just saved.
        setCurrent.accept(null);
        // 86,400,000 ms is one day, and the file was just written; LOAD's result is the third
        // broadcast overall.
        Intent loaded = run(request("LOAD", "songs").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 3).get(2);
        assertEquals("PLAYLIST_LOADED null", result(loaded));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(titles(expanded), titles(current.get()));
        // Checks one track's location so that more than the titles is shown to survive save and
        // load.
        assertEquals("https://audio.example.com/tracks/interlude.mp3", current.get().tracks.get(3).location);
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        expandAndSave("old");
        // Overwrites the file's first eight bytes with a time two days back; a LOAD allowing one
        // day must then report STALE.
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old"), "rw")) {
            file.writeLong(System.currentTimeMillis() - 2 * 86400000L);
        }
        run(request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 3);
        assertEquals("PLAYLIST_NOT_LOADED STALE", result(broadcasts.get(2)));
        // No max age is given here; a file that was never written gives NOT_FOUND as the fourth
        // broadcast.
        run(request("LOAD", "missing"), 4);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", result(broadcasts.get(3)));
    }

    @Test
    public void saveWithoutAFilenameAndExpandWithoutAPlaylistFail() throws Exception {
        setCurrent.accept(new Playlist("list-1", "Songs"));
        // An empty filename makes SAVE fail even though a playlist is set.
        run(request("SAVE", ""), 1);
        assertEquals("ERROR ERROR_SAVING", result(broadcasts.get(0)));
        setCurrent.accept(null);
        // With no current playlist EXPAND fails; this request also carries none of the resource
        // ids.
        run(request("EXPAND", "songs"), 2);
        assertEquals("ERROR ERROR_EXPANDING", result(broadcasts.get(1)));
    }

    @Test
    public void cancelStopsTheNextLoadOfTheSameInstance() throws Exception {
        expandAndSave("songs");
        // Built outside Host, which could replace instances between commands, so CANCEL and LOAD
        // reach one object with start ids 1 and 2.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        controller.withIntent(request("CANCEL", null)).startCommand(0, 1);
        controller.withIntent(request("LOAD", "songs")).startCommand(0, 2);
        // No intents are queued for Host here; it only idles the looper until the broadcast
        // arrives.
        assertTrue(host.runUntil(() -> broadcasts.size() >= 3, 10000));
        // The earlier CANCEL makes this LOAD fail even though the file exists.
        assertEquals("ERROR CANCELLED_LOADING", result(broadcasts.get(2)));
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        // Keeps track order, so titles compare as ordered lists.
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }
}
