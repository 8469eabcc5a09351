/*
 * Closes dialog 3 and shows the track-info-not-found message as a long toast.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio45424$18 implements Runnable
{
	Radio45424$18(Radio45424 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
	}

	final Radio45424 outer;
}
