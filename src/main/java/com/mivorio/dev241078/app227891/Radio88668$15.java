/*
 * A media-source listener for one audio item: error messages with code -3 or -1 are stored on the
 * outer Radio88668, and item info is passed to its showTrackInfo.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource.MediaSourceListener;

final class Radio88668$15 implements MediaSourceListener {
  final Radio88668 outer;
  final AudioItem item;

  Radio88668$15(Radio88668 radio, AudioItem audioItem) {
    this.outer = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String message, int code) {
    if (code == -3 || code == -1)
      this.outer.lastBadHtml = message; 
  }
  
  @Override
  public final void onItemInfo(ItemInfo info) {
    this.outer.showTrackInfo(this.item, info);
  }
}
