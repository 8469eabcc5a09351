/*
 * Runnable that closes dialog 3 and shows a long-duration toast with a fixed string resource in
 * its place.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio83683$18
implements Runnable
{

    final Radio83683 radio;

    Radio83683$18(Radio83683 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, 0x7f0d01fb, 1).show();
    }
}
