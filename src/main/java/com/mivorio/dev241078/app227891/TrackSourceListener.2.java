package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class TrackSourceListener implements MediaSource.MediaSourceListener
    {
      final Radio89922 radio;
      final AudioItem item;

      TrackSourceListener(Radio89922 radio, AudioItem item)
      	{
      		this.radio = radio;
      		this.item = item;
      	}

      /// Keeps the text received with reason -3 or -1.
      @Override
      public final void onStatus(String html, int reason)
      	{
      		// Only these two reasons keep the text; other reasons leave lastBadHtml as it was.
      		if (
      				reason == -3
      				||
      				reason == -1
      				)
          	{
      				radio.lastBadHtml = html;
      		} // reason
      	}
      

      @Override
      public final void onItemInfo(ItemInfo item_info)
      	{
      		// Passes this listener's item, not one taken from item_info.
      		radio.showTrackInfo(item, item_info);
      	}		
    } // TrackSourceListener
