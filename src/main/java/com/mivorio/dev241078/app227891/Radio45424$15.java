/*
 * Listens to a media source for one audio item: for error codes -3 and -1 it records the failing
 * URL in the outer lastBadUrl, and it passes item info to showTrackInfo.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio45424$15 implements MediaSource.MediaSourceListener
{
	Radio45424$15(Radio45424 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onError(String errorUrl, int errorCode)
	{
		// Any other error code leaves lastBadUrl unchanged.
		if (errorCode == -3)
			outer.lastBadUrl = errorUrl;
		else if (errorCode == -1)
			outer.lastBadUrl = errorUrl;
	}

	@Override
	public final void onItemInfo(ItemInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	final Radio45424 outer;

	final AudioItem item;
}
