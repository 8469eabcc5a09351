/*
 * Passes media-source events for one audio item to the owning Radio18778: item info goes to
 * showTrackInfo, and some errors keep their received text in lastBadHtml.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource.MediaSourceListener;

final class Radio18778MediaListener implements MediaSourceListener
{
	final Radio18778 owner;
	final AudioItem item;
	
	Radio18778MediaListener(Radio18778 radio18778, AudioItem audioItem)
	{
		owner = radio18778;
		item = audioItem;
	}
	
	@Override
	public final void onError(String html, int errorType)
	{
		// only error codes -3 and -1 carry the received text
		if(errorType == -3 || errorType == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onItemInfo(ItemInfo itemInfo)
	{
		owner.showTrackInfo(item, itemInfo);
	}
}
