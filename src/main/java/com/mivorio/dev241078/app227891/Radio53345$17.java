/*
 * Removes dialog 3, fills Radio53345's track-info fields from one AudioItem alone with empty
 * artist, album, year and shoutcast values, then shows dialog 2, as Radio53345$16 does when no
 * metadata arrives.
 */
package com.mivorio.dev241078.app227891;

final class Radio53345$17 implements Runnable {
    final Radio53345 outer;
    final AudioItem val$item;

    Radio53345$17(Radio53345 outer, AudioItem item) {
        this.outer = outer;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        // Radio53345 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
