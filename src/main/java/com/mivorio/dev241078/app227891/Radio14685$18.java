/*
 * Runnable that closes dialog 3 in Radio14685 and shows the track_info_not_found message as a
 * toast.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio14685$18 implements Runnable {

    final Radio14685 radio;

    Radio14685$18(Radio14685 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.track_info_not_found, 1).show();
    }
}
