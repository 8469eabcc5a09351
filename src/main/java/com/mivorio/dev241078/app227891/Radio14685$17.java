/*
 * Runnable that fills Radio14685's track-info fields from the item's title and description alone,
 * blanking artist, album, year and shoutcast, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev241078.app227891;

final class Radio14685$17 implements Runnable {

    final Radio14685 radio;
    final AudioItem item;

     Radio14685$17(Radio14685 radio,AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // Radio14685 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
