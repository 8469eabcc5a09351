/*
 * Forwards media source callbacks for one audio item to its Radio33503 instance. Error codes -3
 * and -1 store the given name in lastTrackHtml; all other codes are ignored.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio33503$15 implements MediaSource.MediaSourceListener {
    final /* synthetic */ Radio33503 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio33503$15(Radio33503 radio33503, AudioItem audioItem) {
        this.this$0 = radio33503;
        this.val$a = audioItem;
    }

    @Override
    public final void onError(String name, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastTrackHtml = name;
        }
    }

    @Override
    public final void onItemInfo(ItemInfo itemInfo) {
        this.this$0.showTrackInfo(this.val$a, itemInfo);
    }
}
