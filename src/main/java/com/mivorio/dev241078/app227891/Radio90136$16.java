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
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the old fields are cleared before the new values are written.
		outer.removeDialog(3);
		outer.trackInfoScrollY = 0;
		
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
		
		// Radio90136 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		// Set before showDialog(2), which runs after all fields are filled.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
