/*
 * Receives the result of a track-info lookup for one audio item, removes dialog 3, fills the
 * activity's trackInfo fields and then opens dialog 2. A null result leaves artist, album and year
 * blank; title and description come from the item on both paths, and the scroll position is reset
 * to the top.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio18779$16 implements InfoCallback {

    final AudioItem val$item;
    final  Radio18779 this$0;

   Radio18779$16(Radio18779 this$0, AudioItem val$item) {
        this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      // removeDialog(3) has already taken the progress dialog away.
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast text is blanked whether or not a result arrived.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      // Radio18779 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
      this.this$0.showDialog(2);
   }
}
