/*
 * Closes dialog 3 and tells the user, with a long toast, that no track info was found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio14678$18 implements Runnable {
    final Radio14678 this$0;

    Radio14678$18(Radio14678 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.track_info_not_found, 1).show();
    }
}
