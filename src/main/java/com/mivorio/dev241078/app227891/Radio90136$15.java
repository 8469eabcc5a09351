/*
 * Forwards media source callbacks for one AudioItem to the Radio90136 instance: item info opens
 * the track info dialog for that item, and an error with length -3 or -1 stores the HTML in
 * lastBadHtml.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource.MediaSourceListener;

final class Radio90136$15 implements MediaSourceListener {
	final Radio90136 outer;
	final AudioItem item;
	
	Radio90136$15(Radio90136 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/*==============
	 * MediaSourceListener impl
	 ==============*/
	@Override
	public final void onError(String html, int length) {
		if (length == -3 || length == -1) {
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onItemInfo(ItemInfo info) {
		outer.showTrackInfoDialog(item, info);
	}
}
