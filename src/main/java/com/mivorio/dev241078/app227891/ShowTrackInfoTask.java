package com.mivorio.dev241078.app227891;

/// Shows the track info dialog with only the item's own title and
///   description.
final class ShowTrackInfoTask implements Runnable
{
	final Radio89922 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio89922 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

	@Override
	public final void run()
		{
			radio.removeDialog(3);
			radio.trackInfoScrollY = 0;

			// Every tag field is overwritten so nothing from an earlier track carries over.
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist   = "";
			radio.trackInfoAlbum    = "";
			radio.trackInfoYear     = "";
			radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    
	    // Radio89922 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
	    // The flag is set before showDialog, as in TrackInfoCallback.
	    radio.showingTrackInfo = true;

	    radio.showDialog(2);	
		}
}
