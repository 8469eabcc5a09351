package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class TrackInfoCallback implements InfoCallback
{
	final Radio89922 radio;
	final AudioItem item;

	TrackInfoCallback(Radio89922 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
	
	/// Fills in the track info fields and shows the track info dialog.
	@Override
	public final void onTrackInfo(TrackInfo track_info)
		{
			radio.removeDialog(3);
			radio.trackInfoScrollY = 0;
			
			radio.trackInfoTitle = item.title;

	  	// Without track info, artist, album and year are blanked so values from an earlier track
	  	// are not shown.
	  	if (track_info != null)
	  		{
	  			radio.trackInfoArtist = track_info.artist;
	  			radio.trackInfoAlbum = track_info.album;
	  			radio.trackInfoYear = track_info.year;
	  		}
	  	else
	  		{
	  			radio.trackInfoArtist   = "";
	  			radio.trackInfoAlbum    = "";
	  			radio.trackInfoYear     = "";
	  		}

	    radio.trackInfoShoutcast  = "";
      radio.trackInfoDescription  = item.description;

      // Radio89922 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
      radio.showingTrackInfo = true;

      radio.showDialog(2);
  	}
}
