/*
 * The activity first registers for the playlist manager's broadcasts and then starts a load of
 * PLAYLIST_FILE. A NOT_LOADED answer installs a new empty playlist and starts an expand from the
 * string arrays. LOADED and EXPANDED both redraw the list from the manager's current playlist.
 * Track info is got through a chain of steps that all end on the main thread:
 * setupGettingTrackInfoDialog clears the info fields, a listener fills them, setupTrackInfoDialog
 * builds the text, and showDialog rebuilds the dialog. The nested classes reach into the
 * activity's package-private fields to do this.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the tracks of the playlist. Tapping a track shows its info, a long press
 * searches the playlist for related tracks.
 * <p/>
 * On create it asks the playlist manager to load the app's playlist file. Where there is none
 * to load, the playlist that ships in the app's string arrays is expanded and saved to that file.
 */
public class Audioplayer_1617507281_90bf82d6ad extends Activity {
    /**
     * Used as the file name for both the load and the expand, so an expanded playlist is found by
     * the next load.
     */
    static final String PLAYLIST_FILE = "playlist";
    private static final String PLAYLIST_ID = "main";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Package-private so the static nested listeners can write them.
     */
    String lastSearchString = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";
    boolean trackInfoShown;
    private String trackInfoText = "";
    private final List<AudioItem> tracks = new ArrayList<>();
    private final List<String> relatedTitles = new ArrayList<>();
    private ArrayAdapter<String> titles;
    private TextView related;

    /**
     * Reached only through the local registration in onCreate, which lists the three playlist
     * actions.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1617507281_90bf82d6ad_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // The current playlist is set before the expand starts. The expand can then fill
                // it in, and the later EXPANDED broadcast shows it through getCurrentPlaylist.
                Audioplayer_1617507281_90bf82d6ad_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                startService(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.createExpandIntent(
                        Audioplayer_1617507281_90bf82d6ad.this, PLAYLIST_FILE, R.array.playlist_files,
                        R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));
            } else {
                showTracks(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        related = findViewById(R.id.related);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(titles);
        list.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            searchRelated(tracks.get(position));
            return true;
        });
        IntentFilter filter = new IntentFilter(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so an early answer from the service is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1617507281_90bf82d6ad_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTracks(Playlist playlist) {
        // tracks and titles are refilled together in the same order, so a list position also
        // indexes tracks.
        tracks.clear();
        titles.clear();
        for (AudioItem track : playlist.tracks) {
            tracks.add(track);
            titles.add(track.title);
        }
    }

    /**
     * Shows DIALOG_GETTING_TRACK_INFO while the track's metadata is read on a worker thread, then
     * the track info.
     */
    private void showTrackInfo(final AudioItem item) {
        setupGettingTrackInfoDialog();
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // A track with no location has no file to read, so its info is shown straight away on the
        // calling thread.
        if (TextUtils.isEmpty(item.location)) {
            new TrackInfoWithoutLocation(this, item).run();
            return;
        }
        final TrackMetadataListener listener = new TrackInfoListener(this, item);
        // Reading metadata may touch the disk or the network, so it runs off the main thread.
        // Every result is posted back through runOnUiThread because the dialogs and views may only
        // be changed there.
        new Thread(() -> {
            try {
                TrackMetadata metadata = TrackMetadata.read(item.location);
                runOnUiThread(() -> listener.onTrackMetadata(metadata));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(new TrackInfoFailure(this));
            }
        }).start();
    }

    private void searchRelated(AudioItem item) {
        // Results of an earlier search are cleared first, because setupAlternateContainingItems
        // only ever appends.
        relatedTitles.clear();
        related.setText("");
        new MetadataSearch(tracks, new RelatedTrackListener(this, item)).search(item);
    }

    /**
     * Adds the track that the search found to the related tracks shown for item.
     */
    void setupAlternateContainingItems(AudioItem item, MetadataKey metadataKey) {
        // Found titles accumulate. For item "A" with finds "B" and then "C", related_tracks is
        // formatted with "A" and "B, C".
        relatedTitles.add(metadataKey.item.title);
        related.setText(getString(R.string.related_tracks, item.title, TextUtils.join(", ", relatedTitles)));
        resetScrollingText();
    }

    /**
     * Clears the track info while a track's is being got: none is shown until
     * setupTrackInfoDialog.
     */
    void setupGettingTrackInfoDialog() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = "";
        infoLocation = "";
        trackInfoShown = false;
    }

    /**
     * Makes the text of DIALOG_TRACK_INFO from the info fields, leaving out the empty ones, and has
     * the dialog made anew with it.
     */
    void setupTrackInfoDialog() {
        StringBuilder text = new StringBuilder(infoTitle);
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_year, infoYear);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_location, infoLocation);
        trackInfoText = text.toString();
        // Managed dialogs are cached once created. Removing this one makes the next showDialog
        // call onCreateDialog again with the new trackInfoText.
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void appendInfo(StringBuilder text, int format, String value) {
        // TextUtils.isEmpty also treats null as empty, so null metadata fields are left out like
        // empty ones.
        if (!TextUtils.isEmpty(value)) {
            text.append('\n').append(getString(format, value));
        }
    }

    /**
     * Restarts the scrolling of the related tracks' line from its start.
     */
    void resetScrollingText() {
        // Turning selection off first matters, because setting true on a view that is already
        // selected changes nothing.
        related.setSelected(false);
        related.setSelected(true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // No buttons: the dialog stays until one of the track info steps removes it.
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.getting_track_info)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows each related track that the search finds for item, and keeps the search string of a
     * search that found none.
     */
    static final class RelatedTrackListener
            implements MetadataSearch.Listener {
        final Audioplayer_1617507281_90bf82d6ad outer;

        final AudioItem item;

        RelatedTrackListener(Audioplayer_1617507281_90bf82d6ad outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onKeyFound(MetadataKey metadataKey) {
            outer.setupAlternateContainingItems(item, metadataKey);
        }

        @Override
        public final void onSearchStatus(String searchString, int searchReason) {
            // Only these two outcomes record the search string. The other statuses leave it as it
            // was.
            if (searchReason == MetadataSearch.NOTHING_TO_SEARCH ||
                    searchReason == MetadataSearch.NOTHING_FOUND) {
                outer.lastSearchString = searchString;
            }
        }
    }

    /**
     * Shows the track info of item with the metadata read from its file.
     */
    static final class TrackInfoListener
            implements TrackMetadataListener {
        final Audioplayer_1617507281_90bf82d6ad outer;

        final AudioItem item;

        TrackInfoListener(Audioplayer_1617507281_90bf82d6ad outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackMetadata(TrackMetadata metadata) {
            // The waiting dialog is removed and the fields cleared before they are filled. A later
            // metadata result therefore replaces everything, including any earlier values.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.setupGettingTrackInfoDialog();
            outer.infoTitle = item.title;
            // A null result leaves the artist, album and year empty, so the dialog shows the title
            // and location only.
            if (metadata != null) {
                outer.infoArtist = metadata.artist;
                outer.infoAlbum = metadata.album;
                outer.infoYear = metadata.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            // An empty location is left out of the text by appendInfo.
            outer.infoLocation = item.location;
            outer.setupTrackInfoDialog();
            outer.trackInfoShown = true;
            outer.resetScrollingText();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info of item, which has no location to read metadata from.
     */
    static final class TrackInfoWithoutLocation
            implements Runnable {
        final Audioplayer_1617507281_90bf82d6ad outer;

        final AudioItem item;

        TrackInfoWithoutLocation(Audioplayer_1617507281_90bf82d6ad outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.setupGettingTrackInfoDialog();
            outer.resetScrollingText();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            // item.location is empty here, so appendInfo leaves the location line out and the
            // dialog shows the title alone.
            outer.infoLocation = item.location;
            outer.setupTrackInfoDialog();
            outer.trackInfoShown = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Tells that the track info could not be got.
     */
    static final class TrackInfoFailure
            implements Runnable {
        final Audioplayer_1617507281_90bf82d6ad outer;

        TrackInfoFailure(Audioplayer_1617507281_90bf82d6ad outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The info fields stay cleared and trackInfoShown stays false, so no track info is
            // left showing from an earlier tap.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
