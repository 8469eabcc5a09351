package com.mivorio.dev241078.app227891;

final class Radio45424$17 implements Runnable
{
	Radio45424$17(Radio45424 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Artist, album and year are always blank here.
		outer.removeDialog(3);
		outer.infoScrollY = 0;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		// Radio45424 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
		outer.showingInfo = true;
		outer.showDialog(2);
	}

	final Radio45424 outer;

	final AudioItem item;
}
