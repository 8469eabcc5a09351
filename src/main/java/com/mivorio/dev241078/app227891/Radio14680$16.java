package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio14680$16 implements InfoCallback {
    final Radio14680 radio;
    final AudioItem item;

    Radio14680$16 (Radio14680 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.radio.removeDialog(3);
        // reset all track info fields
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked rather than left from the reset.
        // Title and description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        // fill the dialog fields, then reinstate the dialog info
        // Radio14680 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
