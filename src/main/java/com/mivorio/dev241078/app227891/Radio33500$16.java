/*
 * Handles a track-info lookup result for one AudioItem: it removes dialog 3, fills Radio33500's
 * trackInfo fields from the item and the result, and then shows dialog 2.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio33500$16 implements InfoCallback {
    final Radio33500 radio;
    final AudioItem item;

    Radio33500$16(Radio33500 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Radio33500 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
