/*
 * Builds the track-info dialog for one audio item once the InfoCallback delivers its result:
 * dialog 3 is removed, the owner's info fields are reset and filled, and then dialog 2 is shown.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio14679$16 implements InfoCallback {
    final AudioItem val$item;
    final Radio14679 this$0;

    Radio14679$16(Radio14679 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Scrolling starts at the top again for each new item.
        this.this$0.infoScrollY = 0;
        this.this$0.infoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        // Radio14679 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
