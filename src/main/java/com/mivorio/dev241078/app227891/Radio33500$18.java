/*
 * Removes dialog 3 and shows the track_info_not_found message as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio33500$18 implements Runnable {
    final Radio33500 radio;

    Radio33500$18(Radio33500 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.track_info_not_found, 1).show();
    }
}
