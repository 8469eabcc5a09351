/*
 * Runnable that removes dialog 3 on the outer Radio90136 and shows a long toast with the
 * track_info_not_found string.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio90136$18 implements Runnable {
	final Radio90136 outer;
	
	Radio90136$18(Radio90136 serviceActivity) {
		this.outer = serviceActivity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
	}
}
