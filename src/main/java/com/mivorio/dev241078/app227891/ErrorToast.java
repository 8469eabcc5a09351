/*
 * Closes dialog 3 of the given Radio14681 and shows a long toast saying no track info was found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class ErrorToast
  implements Runnable
{
  final Radio14681 radio;

  ErrorToast(Radio14681 paramRadio14681)
  {
    this.radio = paramRadio14681;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.track_info_not_found, 1).show();
  }
}
