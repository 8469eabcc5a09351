/*
 * Builds the track-info dialog for one audio item once the InfoCallback delivers its result:
 * dialog 3 is removed, the owner's track-info fields are reset and filled, and then dialog 2 is
 * shown.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio14678$16 implements InfoCallback {
    final AudioItem val$item;
    final Radio14678 this$0;

    Radio14678$16(Radio14678 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Scrolling starts at the top again for each new item.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Radio14678 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
