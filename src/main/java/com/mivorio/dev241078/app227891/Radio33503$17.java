package com.mivorio.dev241078.app227891;

final class Radio33503$17 implements Runnable {
    final /* synthetic */ Radio33503 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio33503$17(Radio33503 radio33503, AudioItem audioItem) {
        this.this$0 = radio33503;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        // This matches the null-info path of the InfoCallback.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoScrollY = 0;
        // Only title and description come from the item; the other track fields are emptied.
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Radio33503 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
