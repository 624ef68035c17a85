/*
 * Reads artist, album and year from a media file with MediaMetadataRetriever and keeps them as
 * strings that are never null.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The artist, album and year that a track's file holds. A value the file lacks is empty.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the metadata of the file at location, a path or a URI. This blocks: call it off the
     * main thread. Throws if the file can't be read.
     */
    public static TrackMetadata read(String location) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form that takes a header map accepts URLs as well as paths. A source it can't
            // open fails with IllegalArgumentException, which is unchecked and passes straight
            // through read.
            retriever.setDataSource(location, new HashMap<String, String>());
            return new TrackMetadata(value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // Runs after the values are built and also on failure, so the native retriever is
            // freed on every path.
            retriever.release();
        }
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a key the file lacks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
