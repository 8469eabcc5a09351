/*
 * A listener bound to one AudioItem. It passes item info to the owner's showTrackInfo, and stores
 * the error HTML on the owner only for statuses -3 and -1.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio83684$15 implements MediaSource.MediaSourceListener
{
	final Radio83684 owner;
	final AudioItem item;
	
	Radio83684$15 (Radio83684 outer, AudioItem sourceAudioItem)
	{
		owner = outer;
		item = sourceAudioItem;
	}

	@Override
	public final void onError (String bogusHtml, int httpStatus)
	{
		if (httpStatus == -3 || httpStatus == -1)
			owner.lastBadHtml = bogusHtml;
	}

	@Override
	public final void onItemInfo (ItemInfo data)
	{
		owner.showTrackInfo(item, data);
	}
}
