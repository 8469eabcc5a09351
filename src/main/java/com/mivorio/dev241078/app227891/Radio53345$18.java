/*
 * Removes dialog 3 and shows the track_info_not_found message as a toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio53345$18 implements Runnable {
    final Radio53345 outer;

    Radio53345$18(Radio53345 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.track_info_not_found, 1).show();
    }
}
