/*
 * Removes Radio59600's dialog 3 and shows a long toast (duration 1) saying that no track info was
 * found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio59600$18
    implements Runnable
{

    final Radio59600 radio;

    Radio59600$18(Radio59600 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.track_info_not_found, 1).show();
    }
}
