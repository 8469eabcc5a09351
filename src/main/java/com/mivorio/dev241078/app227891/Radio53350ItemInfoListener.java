package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

/**
 * Gets the outcome of an info lookup for one audio item. An error may record the failing URL in
 * the activity's lastBadHtml, and a result is passed on with its item to showTrackInfo.
 */
final class Radio53350ItemInfoListener implements MediaSource.MediaSourceListener
{
    final AudioItem item;
    final Radio53350 activity;
    
    Radio53350ItemInfoListener(Radio53350 radio, AudioItem aItem)
    {
        this.activity = radio;
        this.item = aItem;
    }
    
    @Override
    public final void onError(String urlForItemInfo, int amountOfItemInfoToRetrieve)
    {
        // The URL is stored only for amounts -3 and -1. Any other amount leaves lastBadHtml
        // unchanged.
        if (amountOfItemInfoToRetrieve == -3 || amountOfItemInfoToRetrieve == -1)
        {
            this.activity.lastBadHtml = urlForItemInfo;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo iInfo)
    {
    	this.activity.showTrackInfo(this.item, iInfo);
    }
}
