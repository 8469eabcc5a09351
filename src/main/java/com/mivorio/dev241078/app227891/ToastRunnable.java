/*
 * Removes dialog 3 and shows a long toast saying no track info was found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{
    final Radio14684 radio;

    ToastRunnable(final Radio14684 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
    }
}
