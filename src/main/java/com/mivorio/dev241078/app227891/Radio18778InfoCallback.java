/*
 * Fills the owning Radio18778's track fields from a lookup result and shows dialog 2 in place of
 * dialog 3. A null result leaves artist, album and year empty, while title and description always
 * come from the audio item.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio18778InfoCallback implements InfoCallback
{
	final Radio18778 owner;
	final AudioItem item;
	
	Radio18778InfoCallback(Radio18778 radio18778, AudioItem audioItem)
	{
		owner = radio18778;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.infoScrollY = 0;
		owner.trackTitle = item.title;

		if(info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		// Radio18778 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
