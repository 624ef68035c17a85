package com.Ralronix.djahhmantap.deyanggatalgatal;

final class Audioplayer_1617507281_90bf82d6ad$18
    implements Runnable {

final Audioplayer_1617507281_90bf82d6ad outer;

final AudioItem item;

Audioplayer_1617507281_90bf82d6ad$18(Audioplayer_1617507281_90bf82d6ad outer,
        AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void run() {
    outer.removeDialog(3);
    outer.setupGettingTrackInfoDialog();
    outer.resetScrollingText();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoLocation = item.location;
    outer.setupTrackInfoDialog();
    outer.trackInfoShown = true;
    outer.showDialog(2);
}

}
