/*
 * Opens the track-info dialog for one item when no track details are available: after removing
 * dialog 3 it fills only the item's title and description, blanks the other fields and shows
 * dialog 2.
 */
package com.mivorio.dev241078.app227891;

final class Radio14678$17 implements Runnable {
    final AudioItem val$item;
    final Radio14678 this$0;

    Radio14678$17(Radio14678 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Clearing these fields keeps an earlier item's artist, album or year from appearing.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Radio14678 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
