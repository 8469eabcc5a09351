/*
 * Receives track metadata for one audio item. It discards dialog 3, then resets the track-info
 * fields of its Radio33503 instance and shows dialog 2.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio33503$16 implements InfoCallback {
    final /* synthetic */ Radio33503 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio33503$16(Radio33503 radio33503, AudioItem audioItem) {
        this.this$0 = radio33503;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // removeDialog drops dialog 3 entirely, so it is recreated rather than reused the next
        // time it is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$a.title;

        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            // With null info, artist, album and year are blanked so no values from a previous
            // track remain.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Radio33503 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
