/*
 * Removes the owner's dialog 3 and shows a long toast with the track-info-not-found string.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio83684$18 implements Runnable
{
	final Radio83684 owner;

	Radio83684$18 (Radio83684 outer)
	{
		owner = outer;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
	}
}
