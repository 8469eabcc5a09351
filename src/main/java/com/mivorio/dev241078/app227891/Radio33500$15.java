/*
 * Forwards a media source's callbacks for one AudioItem to its Radio33500: item info goes to
 * showTrackInfo, and error HTML is kept in lastBadHtml only for status -3 or -1.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio33500$15 implements MediaSource.MediaSourceListener {
    final Radio33500 radio;
    final AudioItem item;

    Radio33500$15(Radio33500 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int status) {
        if ((status == -3) || (status == -1)) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        radio.showTrackInfo(item, itemInfo);
    }
}
