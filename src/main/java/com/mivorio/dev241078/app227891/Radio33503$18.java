/*
 * Discards dialog 3 and shows a long toast saying track information was not found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio33503$18 implements Runnable {
    final /* synthetic */ Radio33503 this$0;

    Radio33503$18(Radio33503 radio33503) {
        this.this$0 = radio33503;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.track_info_not_found, 1).show();
    }
}
