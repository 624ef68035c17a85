/*
 * Matches one track's trimmed title against every other title in the shared list and reports the
 * outcome through the Listener. The Listener gets a MetadataKey for each match, in list order, or
 * a single status code when there is nothing to search or nothing matches.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import java.util.List;
import java.util.Locale;

/**
 * Searches a playlist for tracks related to a track: those whose title holds the track's title,
 * ignoring case.
 */
public class MetadataSearch {
    /**
     * Reasons given to onSearchStatus.
     */
    public static final int NOTHING_FOUND = -1;
    public static final int NOTHING_TO_SEARCH = -3;

    public interface Listener {
        void onKeyFound(MetadataKey metadataKey);

        void onSearchStatus(String searchString, int searchReason);
    }

    private final List<AudioItem> tracks;
    private final Listener listener;

    public MetadataSearch(List<AudioItem> tracks, Listener listener) {
        this.tracks = tracks;
        this.listener = listener;
    }

    /**
     * Reports each other track that matches to onKeyFound, or onSearchStatus with
     * NOTHING_TO_SEARCH for a track with no title and NOTHING_FOUND where none matches.
     */
    public void search(AudioItem item) {
        // Because the title is trimmed, one made only of spaces also ends here, and matching uses
        // the trimmed text: a title of "  Morning Song " looks for "morning song".
        String searchString = item.title != null ? item.title.trim() : "";
        if (searchString.isEmpty()) {
            listener.onSearchStatus(searchString, NOTHING_TO_SEARCH);
            return;
        }
        String wanted = searchString.toLowerCase(Locale.ROOT);
        boolean found = false;
        for (AudioItem track : tracks) {
            // The item itself is skipped by identity, not by title. Locale.ROOT keeps the case
            // folding the same whatever the device language.
            if (track != item && track.title != null && track.title.toLowerCase(Locale.ROOT).contains(wanted)) {
                found = true;
                listener.onKeyFound(new MetadataKey(searchString, track));
            }
        }
        if (!found) {
            listener.onSearchStatus(searchString, NOTHING_FOUND);
        }
    }
}
