/*
 * Shows the owner's track-info dialog 2 for one AudioItem with only its title and description. It
 * first removes dialog 3, resets the scroll position and blanks the artist, album, year and
 * Shoutcast fields.
 */
package com.mivorio.dev241078.app227891;

final class Radio83684$17 implements Runnable
{
	final Radio83684 owner;
	final AudioItem item;
	
	Radio83684$17 (Radio83684 outer, AudioItem sourceAudioItem)
	{
		owner = outer;
		item = sourceAudioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Radio83684 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
