/*
 * Receives the result of a media-source lookup for one audio item on behalf of Radio14679: error
 * content is kept on the owner for two statuses, and item info goes to showTrackInfo.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio14679$15 implements MediaSource.MediaSourceListener {
    final AudioItem val$item;
    final Radio14679 this$0;

    Radio14679$15(Radio14679 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onError(String content, int status) {
        // Statuses -3 and -1 keep the received content
        if (status == -3 || status == -1) {
            this.this$0.lastHtml = content;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        // The item captured at construction is passed with the info, so the owner knows which
        // entry the result belongs to.
        this.this$0.showTrackInfo(val$item, itemInfo);
    }
}
