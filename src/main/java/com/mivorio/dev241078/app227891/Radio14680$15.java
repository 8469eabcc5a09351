/*
 * Passes media source callbacks back to the owning Radio14680: item info triggers loadTrackInfo
 * for the bound item, and error text is kept only for two specific codes.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio14680$15 implements MediaSource.MediaSourceListener {
    final Radio14680 radio;
    final AudioItem item;

    Radio14680$15 (Radio14680 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onError(final String html, final int before) {
    	// Only codes -3 and -1 store the text; any other code is ignored.
    	if (before == -3 || before == -1) radio.lastBadHtml = html;
    }

    @Override
	public final void onItemInfo(final ItemInfo itemInfo) {
    	this.radio.loadTrackInfo(this.item, itemInfo);
    }
}
