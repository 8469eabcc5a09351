/*
 * Removes dialog 3 and shows a long toast saying no track info was found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio88668$18 implements Runnable {
  final Radio88668 outer;

  Radio88668$18(Radio88668 radio) {
    this.outer = radio;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.track_info_not_found, 1).show();
  }
}
