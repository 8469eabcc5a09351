/*
 * Media-source listener tied to one audio item: on an error with reason -3 or -1 it stores the
 * HTML on Radio59600; any other reason is ignored. Item info is passed to showTrackInfo.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio59600$15
    implements MediaSource.MediaSourceListener
{

    final Radio59600 radio;
    final AudioItem item;

    Radio59600$15(Radio59600 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String bad_html, int reason)
    {
        if (reason == -3 || reason == -1)
            radio.lastBadHtml = bad_html;
    }

    @Override
    public final void onItemInfo(ItemInfo info)
    {
        radio.showTrackInfo(item, info);
    }
}
