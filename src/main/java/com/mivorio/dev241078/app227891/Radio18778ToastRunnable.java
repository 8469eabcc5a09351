/*
 * Removes dialog 3 and shows a long toast with the track_info_not_found string.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio18778ToastRunnable implements Runnable
{
	final Radio18778 owner;

	Radio18778ToastRunnable(Radio18778 radio18778)
	{
		owner = radio18778;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
	}
}
