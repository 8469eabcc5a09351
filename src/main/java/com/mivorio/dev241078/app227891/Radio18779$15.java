/*
 * Listens for the result of a media-source lookup for one audio item: for error codes -3 and -1
 * the error text is kept in the activity's lastBadHtml, and item info is passed on to
 * showTrackInfo for that item.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class Radio18779$15 implements MediaSource.MediaSourceListener {

    final AudioItem val$item;
    final  Radio18779 this$0;

   Radio18779$15(Radio18779 this$0, AudioItem val$item) {
        this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onError(final String trackInfo, int statusCode) {
      if (statusCode == -3 || statusCode == -1) {
         this.this$0.lastBadHtml = trackInfo;
      }

   }

   @Override
   public final void onItemInfo(final ItemInfo trackInfo) {
      this.this$0.showTrackInfo(this.val$item, trackInfo);
   }
}
