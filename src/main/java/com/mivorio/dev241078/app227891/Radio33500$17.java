/*
 * Shows dialog 2 for one AudioItem using only its title and description, after removing dialog 3;
 * the artist, album, year and shoutcast fields are blanked so no values from an earlier track
 * remain in these shared fields.
 */
package com.mivorio.dev241078.app227891;

final class Radio33500$17 implements Runnable {
    final Radio33500 radio;
    final AudioItem item;

    Radio33500$17(Radio33500 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Radio33500 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
