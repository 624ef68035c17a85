/*
 * Callback that receives one TrackMetadata once a track's file has been read.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

/**
 * Gets the metadata read from a track's file, on the main thread.
 */
public interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
