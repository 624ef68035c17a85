/*
 * Starts the main activity under Robolectric and lets the host run its services until the playlist
 * is shown and has been either read or saved. It then checks what tapping and long-pressing tracks
 * show. Metadata comes from ShadowMediaMetadataRetriever, so track info can be set up per file
 * path, and the playlist file can be written beforehand with Playlist.PlaylistFile.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * The main screen, started as the launcher starts it, with its services run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private Audioplayer_1617507281_90bf82d6ad activity;
    private ListView tracks;

    @Before
    public void forgetPlaylist() {
        // Clearing the manager's current playlist makes each start load it again rather than reuse
        // one kept from an earlier test.
        Audioplayer_1617507281_90bf82d6ad_PlaylistManager.setCurrentPlaylist(null);
    }

    private ActivityController<Audioplayer_1617507281_90bf82d6ad> start() throws Exception {
        ActivityController<Audioplayer_1617507281_90bf82d6ad> controller =
                Robolectric.buildActivity(Audioplayer_1617507281_90bf82d6ad.class).setup();
        activity = controller.get();
        tracks = (ListView) activity.findViewById(R.id.tracks);
        // FRESH or SAVED marks a finished load or a first save. If the wait times out, assertTrue
        // fails the test.
        assertTrue(host.runUntil(() -> tracks.getCount() > 0 && EnumSet.of(PlaylistStatus.FRESH, PlaylistStatus.SAVED)
                .contains(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.readStatus(app)), 20000));
        return controller;
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getCount(); i++) {
            titles.add((String) tracks.getItemAtPosition(i));
        }
        return titles;
    }

    private String tap(int position) throws Exception {
        // Resetting toasts first keeps an earlier toast from ending the wait at once. The result
        // is either the dialog's message or the toast text prefixed with "toast".
        ShadowToast.reset();
        shadowOf(tracks).performItemClick(position);
        host.runUntil(() -> activity.trackInfoShown || ShadowToast.getTextOfLatestToast() != null, 10000);
        if (!activity.trackInfoShown) {
            return "toast " + ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartShowsTheShippedPlaylistAndTheNextTheSavedOne() throws Exception {
        List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        // With no saved file, the first start shows the shipped titles and saves them (SAVED).
        // After the current playlist is cleared, the second start reads that file back (FRESH) and
        // shows the same titles.
        start().destroy();
        assertEquals(shipped, shownTitles());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1617507281_90bf82d6ad_PlaylistManager.readStatus(app));

        Audioplayer_1617507281_90bf82d6ad_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(shipped, shownTitles());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1617507281_90bf82d6ad_PlaylistManager.readStatus(app));
    }

    @Test
    public void tracksShowTheirInfoAndRelatedTracks() throws Exception {
        Playlist playlist = new Playlist("main", "Songs");
        playlist.tracks.add(new AudioItem("Morning Song", "/music/morning.mp3", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Silence", "", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Broken", "/music/broken.mp3", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Morning Song (Live)", "/music/live.mp3", "", "audio/mpeg"));
        // Writing the playlist file before start makes the activity load these four tracks instead
        // of the shipped list.
        new Playlist.PlaylistFile(playlist).save(app, Audioplayer_1617507281_90bf82d6ad.PLAYLIST_FILE);
        ShadowMediaMetadataRetriever.addMetadata("/music/morning.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("/music/morning.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // morning.mp3 gets an artist and a year but no album, so the expected text has no album
        // line. broken.mp3 throws when it is opened.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        start();

        assertEquals("Morning Song\nArtist: The Band\nYear: 1999\nLocation: /music/morning.mp3", tap(0));
        // Silence has an empty location and shows only its title. Broken's failed read shows the
        // unable_to_get_track_info toast instead of a dialog.
        assertEquals("Silence", tap(1));
        assertEquals("toast " + app.getString(R.string.unable_to_get_track_info), tap(2));

        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
        // A long press searches the other titles for "morning song" and finds only the live
        // version. Silence matches nothing, which leaves it as lastSearchString.
        assertEquals("Related to Morning Song: Morning Song (Live)",
                ((TextView) activity.findViewById(R.id.related)).getText().toString());
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 1, 1);
        assertEquals("Silence", activity.lastSearchString);
    }
}
