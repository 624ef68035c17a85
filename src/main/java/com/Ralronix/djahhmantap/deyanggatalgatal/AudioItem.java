/*
 * Holds a track's fields as plain strings and is immutable once built.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    /**
     * Where the track's audio is, a URI or a path. Empty when the track has none.
     */
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
