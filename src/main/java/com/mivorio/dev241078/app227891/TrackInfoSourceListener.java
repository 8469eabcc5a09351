/*
 * Passes item info from a media source to Radio14684.showTrackInfo for one audio item, and keeps
 * the text of certain errors on the activity.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class TrackInfoSourceListener implements MediaSource.MediaSourceListener
{
    final Radio14684 radio;
    final AudioItem item;

    TrackInfoSourceListener(final Radio14684 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -1 and -3 store the text; any other code is ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onItemInfo(final ItemInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }
}
