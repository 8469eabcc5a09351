/*
 * Removes the activity's dialog 3 and shows a long toast with the track-info-not-found string
 * resource.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class ToastTask implements Runnable
{
	final Radio89922 radio;

	ToastTask(Radio89922 radio)
		{
			this.radio = radio;
		}

	@Override
	public final void run()
		{
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
		}
}
