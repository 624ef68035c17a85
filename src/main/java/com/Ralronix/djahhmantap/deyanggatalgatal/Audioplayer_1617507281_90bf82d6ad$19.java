package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.widget.Toast;

final class Audioplayer_1617507281_90bf82d6ad$19
    implements Runnable {

final Audioplayer_1617507281_90bf82d6ad outer;

Audioplayer_1617507281_90bf82d6ad$19(Audioplayer_1617507281_90bf82d6ad outer) {
    this.outer = outer;
}

@Override
public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
