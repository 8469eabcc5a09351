/*
 * Callback for a track-info lookup on one AudioItem. It copies the item's title and description,
 * plus any artist, album and year, into Radio53345's track-info fields, and uses empty strings
 * when no metadata arrived; it then opens dialog 2.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio53345$16 implements InfoCallback {
    final Radio53345 outer;
    final AudioItem val$item;

    Radio53345$16(Radio53345 outer, AudioItem item) {
        this.outer = outer;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        // Dialog 3 is removed first, and trackInfoScrollY is reset to 0 for the new contents.
        this.outer.removeDialog(3);
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        // Radio53345 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
