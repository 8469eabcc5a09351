package com.mivorio.dev241078.app227891;

final class Radio18779$17 implements Runnable {

    final AudioItem val$item;
    final  Radio18779 this$0;

   Radio18779$17(Radio18779 radio, AudioItem item) {
        this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // removeDialog(3) has already taken the progress dialog away.
      // Radio18779 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
      this.this$0.trackInfoTitle = this.val$item.title;
      // Artist, album and year are cleared. Only the title and description from the captured item
      // are shown.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
