/*
 * Removes dialog 3 and shows the track_info_not_found string as a long toast (duration 1).
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio14682$18
	implements Runnable {
final Radio14682 radio;

Radio14682$18(Radio14682 radio) {
	this.radio = radio;
}

@Override
public final void run() {
	this.radio.removeDialog(3);
	Toast.makeText(this.radio, R.string.track_info_not_found, 1).show();
}
}
