package com.mivorio.dev241078.app227891;

final class Radio18778ResetRunnable implements Runnable
{
	final Radio18778 owner;
	final AudioItem item;
	
	Radio18778ResetRunnable(Radio18778 radio18778, AudioItem audioItem)
	{
		owner = radio18778;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Matches the info callback with null info, except the display is refreshed before the
		// fields are set.
		owner.removeDialog(3);
		owner.infoScrollY = 0;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = ""; 
		owner.trackYear = ""; 
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Radio18778 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
