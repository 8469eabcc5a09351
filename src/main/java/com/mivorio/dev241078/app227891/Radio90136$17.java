package com.mivorio.dev241078.app227891;

final class Radio90136$17 implements Runnable {
	final Radio90136 outer;
	final AudioItem item;
	
	Radio90136$17(Radio90136 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the loaded case, without track info.
		outer.removeDialog(3);
		outer.trackInfoScrollY = 0;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Radio90136 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
