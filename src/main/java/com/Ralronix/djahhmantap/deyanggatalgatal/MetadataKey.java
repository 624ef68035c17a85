/*
 * Pairs the text a search used with one track that matched it. MetadataSearch builds one for each
 * matching track.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

/**
 * A match of a metadata search: the search string and a track whose metadata holds it.
 */
public class MetadataKey {
    public final String searchString;
    public final AudioItem item;

    public MetadataKey(String searchString, AudioItem item) {
        this.searchString = searchString;
        this.item = item;
    }
}
