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
	Radio14682.resetTrackDialogState(this.radio);
	Radio14682.clearPendingTrackState(this.radio);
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
	Radio14682.updateTrackInfoDisplay(this.radio);
	this.radio.showingTrackInfo = true;
	this.radio.showDialog(2);
}
}
