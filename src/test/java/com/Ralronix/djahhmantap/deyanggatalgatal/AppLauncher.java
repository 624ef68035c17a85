/*
 * Runs the whole app under Robolectric as a command-line tool. Saved files are copied in, the
 * activity is set up, and the host drives its background work until the playlist is ready.
 * Optional taps are then applied, and the list, the related text, any dialog and any toast are
 * printed before the files are copied back out.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;

/**
 * Starts the app with Robolectric as its device: builds the main screen, runs the services it
 * starts, and prints what the screen shows. -Dtap=N taps the track at position N, -Dpress=N
 * long-presses it. The app's private files are kept in target/device-files between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File deviceFiles = new File("target/device-files");
        // Copying before the activity is built lets it find the playlist and caches that a
        // previous run left behind.
        copyFiles(deviceFiles, app.getFilesDir());
        Audioplayer_1617507281_90bf82d6ad activity =
                Robolectric.buildActivity(Audioplayer_1617507281_90bf82d6ad.class).setup().get();
        ListView tracks = (ListView) activity.findViewById(R.id.tracks);
        Host host = new Host();
        // A filled list alone isn't enough. The status must also show that the playlist was either
        // read from its file (FRESH) or saved after a first build (SAVED).
        host.runUntil(() -> tracks.getCount() > 0 && EnumSet.of(PlaylistStatus.FRESH, PlaylistStatus.SAVED)
                .contains(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.readStatus(app)), 60000);
        if (System.getProperty("tap") != null) {
            shadowOf(tracks).performItemClick(Integer.parseInt(System.getProperty("tap")));
            host.runUntil(() -> activity.trackInfoShown || ShadowToast.getTextOfLatestToast() != null, 10000);
        }
        if (System.getProperty("press") != null) {
            int position = Integer.parseInt(System.getProperty("press"));
            // Calls the listener directly, passing no view and using the position as the id.
            tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
        }
        System.out.println("Playlist: " + Audioplayer_1617507281_90bf82d6ad_PlaylistManager.readStatus(app));
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + i + ". " + tracks.getItemAtPosition(i));
        }
        System.out.println(((TextView) activity.findViewById(R.id.related)).getText());
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("[" + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText() + "]");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Copying back after printing keeps this run's saved state for the next run.
        copyFiles(app.getFilesDir(), deviceFiles);
    }

    /**
     * Copies only the top level of from. A missing from makes listFiles return null, so nothing is
     * copied, but to is still created.
     */
    private static void copyFiles(File from, File to) throws Exception {
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
