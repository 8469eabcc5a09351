/*
 * Relays media source callbacks for one AudioItem back to Radio14682: item info goes to
 * showTrackInfo, and an error coded -3 or -1 keeps its message in lastBadHtml.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource.MediaSourceListener;

final class Radio14682$15
	implements MediaSourceListener {
final Radio14682 radio;
final AudioItem item;

Radio14682$15(Radio14682 radio, AudioItem audioItem) {
	this.radio = radio;
	item = audioItem;
}

@Override
public final void onError(String string, int i2) {
	if (i2 == -3 || i2 == -1) {
		this.radio.lastBadHtml = string;
	}
}

@Override
public final void onItemInfo(ItemInfo itemInfo) {
	this.radio.showTrackInfo(this.item, itemInfo);
}
}
