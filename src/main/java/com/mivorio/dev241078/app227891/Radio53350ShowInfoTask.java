package com.mivorio.dev241078.app227891;

/**
 * Shows the info dialog without lookup data. Only the item's title and description are filled.
 */
final class Radio53350ShowInfoTask implements Runnable
{
    final AudioItem item;
    final Radio53350 activity;
    
    Radio53350ShowInfoTask(Radio53350 radio, AudioItem aItem)
    {
        this.activity = radio;
        this.item = aItem;
    }
    
    @Override
    public final void run()
    {
    	this.activity.removeDialog(3);
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
    	this.activity.trackInfoArtist = "";
    	this.activity.trackInfoAlbum = "";
    	this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Radio53350 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
