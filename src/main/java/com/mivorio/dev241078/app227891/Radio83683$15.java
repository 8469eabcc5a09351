/*
 * Media-source listener tied to one Radio83683 and AudioItem: item info is shown for that item,
 * and error HTML is kept for result codes -3 and -1.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio83683$15
implements MediaSource.MediaSourceListener
{

    final Radio83683 radio;
    final AudioItem item;

    Radio83683$15(Radio83683 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, int result)
    {
        // Other result codes are ignored; lastBadHtml holds only the latest matching page.
        if (result == -3 || result == -1) {
        	radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onItemInfo(final ItemInfo itemInfo)
    {
    	radio.showTrackInfo(item, itemInfo);
    }
}
