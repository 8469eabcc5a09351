package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio14682$16
	implements InfoCallback {
final Radio14682 radio;
final AudioItem item;

Radio14682$16(Radio14682 radio, AudioItem audioItem) {
	this.radio = radio;
	item = audioItem;
}

/**
 * Fills the track info fields from the lookup result and then shows dialog 2. Dialog 3 is removed
 * first.
 */
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	this.radio.removeDialog(3);
	this.radio.trackInfoScrollY = 0;
	Radio14682 radio14682 = this.radio;
	AudioItem audioItem = this.item;
	radio14682.trackInfoTitle = audioItem.title;
	if (trackInfo != null) {
		radio14682 = this.radio;
		String string = trackInfo.artist;
		radio14682.trackInfoArtist = string;
		radio14682 = this.radio;
		string = trackInfo.album;
		radio14682.trackInfoAlbum = string;
		radio14682 = this.radio;
		string = trackInfo.year;
		radio14682.trackInfoYear = string;
	}
	else {
		radio14682 = this.radio;
		this.radio.trackInfoYear = "";
		radio14682.trackInfoAlbum = "";
		radio14682.trackInfoArtist = "";
	}
	radio14682 = this.radio;
	this.radio.trackInfoShoutcast = "";
	radio14682.trackInfoDescription = this.item.description;
	// Radio14682 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
	// The flag is set before showDialog so the dialog is built in the track info state.
	this.radio.showingTrackInfo = true;
	this.radio.trackInfoTask = null;
	this.radio.pendingTrackItem = null;
	this.radio.showDialog(2);
}
}
