package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio90136$16 implements InfoCallback {
	final Radio90136 outer;
	final AudioItem item;
	
	Radio90136$16(Radio90136 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/*==========
	 * InfoCallback impl
	 ==========*/
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed and the old fields are cleared before the new values are written.
		outer.removeDialog(3);
		Radio90136.clearTrackInfo(outer);
		
		outer.trackInfoTitle = item.title;
		// A null info gives empty strings, so these three fields never become null here.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Radio90136.bindTrackInfoViews(outer);
		// Set before refreshTrackInfo and showDialog(2), which run after all fields are filled.
		outer.showingTrackInfo = true;
		Radio90136.refreshTrackInfo(outer);
		outer.showDialog(2);
	}
}
