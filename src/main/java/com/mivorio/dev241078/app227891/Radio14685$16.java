/*
 * Callback that fills Radio14685's track-info fields from the lookup result and the captured item,
 * then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio14685$16 implements InfoCallback {

    final Radio14685 radio;
    final AudioItem item;

     Radio14685$16(Radio14685 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, so the dialog never receives nulls for
        // them.
        if (info == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        // This callback always leaves the shoutcast field empty.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // Radio14685 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
