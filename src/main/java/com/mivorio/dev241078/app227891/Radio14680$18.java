/*
 * Closes dialog 3 and shows a long-lived toast saying that no track info was found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio14680$18 implements java.lang.Runnable {
    final Radio14680 radio;

    Radio14680$18 (Radio14680 radio) {
        this.radio = radio;
    }

    @Override
	public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.track_info_not_found, 1).show();
    }
}
