package com.Ralronix.djahhmantap.deyanggatalgatal;

final class Audioplayer_1617507281_90bf82d6ad$16
    implements MetadataSearch.Listener {

final Audioplayer_1617507281_90bf82d6ad outer;

final AudioItem item;

Audioplayer_1617507281_90bf82d6ad$16(Audioplayer_1617507281_90bf82d6ad outer,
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
    if (searchReason == -3 ||
            searchReason == -1) {
        outer.lastSearchString = searchString;
    }
}

}
