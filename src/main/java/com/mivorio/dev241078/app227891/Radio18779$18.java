/*
 * Removes dialog 3 from the activity and shows a long toast saying that no track info was found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio18779$18 implements Runnable {

    final  Radio18779 this$0;

   Radio18779$18(Radio18779 radio) {
        this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.track_info_not_found, 1).show();
   }
}
