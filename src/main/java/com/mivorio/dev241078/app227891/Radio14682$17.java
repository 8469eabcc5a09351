/*
 * Shows the track info dialog for one AudioItem without fetched details. It removes dialog 3,
 * resets the scroll position and pending lookup fields, takes the title and description from the
 * item, blanks the artist, album, year and shoutcast fields, then opens dialog 2.
 */
package com.mivorio.dev241078.app227891;

final class Radio14682$17
	implements Runnable {
final Radio14682 radio;
final AudioItem item;

Radio14682$17(Radio14682 radio, AudioItem audioItem) {
	this.radio = radio;
	item = audioItem;
}

@Override
public final void run() {
	this.radio.removeDialog(3);
	this.radio.trackInfoScrollY = 0;
	this.radio.trackInfoTask = null;
	this.radio.pendingTrackItem = null;
	this.radio.trackInfoTitle = this.item.title;
	Radio14682 radio14682 = this.radio;
	String string = "";
	radio14682.trackInfoArtist = string;
	radio14682 = this.radio;
	this.radio.trackInfoAlbum = string;
	radio14682 = this.radio;
	this.radio.trackInfoYear = string;
	radio14682 = this.radio;
	this.radio.trackInfoShoutcast = string;
	radio14682.trackInfoDescription = this.item.description;
	// Radio14682 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
	this.radio.showingTrackInfo = true;
	this.radio.showDialog(2);
}
}
