/*
 * Handles a track-info lookup result for one audio item by closing dialog 3, resetting the outer
 * info fields and scroll position, and opening dialog 2.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio45424$16 implements InfoCallback
{
	Radio45424$16(Radio45424 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.infoScrollY = 0;
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year left blank.
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		// Radio45424 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		outer.showingInfo = true;
		outer.showDialog(2);
	}

	final Radio45424 outer;

	final AudioItem item;
}
