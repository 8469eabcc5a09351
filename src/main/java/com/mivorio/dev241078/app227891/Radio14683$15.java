/*
 * Media source listener for one AudioItem. On error code -3 or -1 it stores the message in the
 * activity's lastBadHtml, and on item info it passes the item and that info to showTrackInfo.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio14683$15
  implements MediaSource.MediaSourceListener
{
  final Radio14683 this$0;
  final AudioItem val$a;
  
  Radio14683$15(Radio14683 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = message;
    }
  }
  
  @Override
  public final void onItemInfo(ItemInfo itemInfo)
  {
    this.this$0.showTrackInfo(this.val$a, itemInfo);
  }
}
