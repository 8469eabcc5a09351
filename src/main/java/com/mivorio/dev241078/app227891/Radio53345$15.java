/*
 * Listens for results of a MediaSource request about one AudioItem: item info goes to
 * Radio53345.showTrackInfo, and error text is kept for two result codes.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio53345$15 implements MediaSource.MediaSourceListener {
    final Radio53345 outer;
    final AudioItem val$item;

    Radio53345$15(Radio53345 outer, AudioItem item) {
        this.outer = outer;
        this.val$item = item;
    }

    @Override
    public final void onError(String str, int i) {
        // Remember the response text for these result codes.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = str;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        this.outer.showTrackInfo(this.val$item, itemInfo);
    }
}
