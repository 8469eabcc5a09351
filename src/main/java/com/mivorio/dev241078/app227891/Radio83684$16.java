package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio83684$16 implements InfoCallback
{
	final Radio83684 owner;
	final AudioItem item;
	
	Radio83684$16 (Radio83684 outer, AudioItem sourceAudioItem)
	{
		owner = outer;
		item = sourceAudioItem;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo snapshot)
	{
		owner.removeDialog(3);
		
		// A null snapshot still opens the dialog, with artist, album and year blank. The fields
		// are all set before showDialog(2) so the views show the new values.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		if (snapshot != null)
		{
			owner.trackInfoArtist = snapshot.artist;
			owner.trackInfoAlbum = snapshot.album;
			owner.trackInfoYear = snapshot.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	
		// Radio83684 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
