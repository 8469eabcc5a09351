package com.mivorio.dev241078.app227891;

final class Radio14680$17 implements Runnable {
    final Radio14680 radio;
    final AudioItem item;

    Radio14680$17 (Radio14680 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run() {
		this.radio.removeDialog(3);
		// reset all track info fields
		this.radio.trackInfoScrollY = 0;
		// No lookup is made, so only title and description carry values.
		this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        // fill the dialog fields, then reinstate the dialog info
        // Radio14680 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
