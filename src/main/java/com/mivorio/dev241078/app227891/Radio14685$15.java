/*
 * Listener bound to one Radio14685 and one AudioItem: it stores the HTML of errors with code -3 or
 * -1 in the radio, and passes item info on to showTrackInfo.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio14685$15 implements MediaSource.MediaSourceListener {

    final Radio14685 radio;
    final AudioItem item;

    Radio14685$15(Radio14685 radio,AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        radio.showTrackInfo(this.item, itemInfo);
    }
}
