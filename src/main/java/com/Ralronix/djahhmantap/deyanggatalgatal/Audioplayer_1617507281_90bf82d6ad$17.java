package com.Ralronix.djahhmantap.deyanggatalgatal;

final class Audioplayer_1617507281_90bf82d6ad$17
    implements TrackMetadataListener {

final Audioplayer_1617507281_90bf82d6ad outer;

final AudioItem item;

Audioplayer_1617507281_90bf82d6ad$17(Audioplayer_1617507281_90bf82d6ad outer,
        AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void onTrackMetadata(TrackMetadata metadata) {
    outer.removeDialog(3);
    outer.setupGettingTrackInfoDialog();
    outer.infoTitle = item.title;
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
    outer.infoLocation = item.location;
    outer.setupTrackInfoDialog();
    outer.trackInfoShown = true;
    outer.resetScrollingText();
    outer.showDialog(2);
}

}
