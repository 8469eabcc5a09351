package com.mivorio.dev241078.app227891;

/**
 * Shows the info dialog without lookup data. Only the item's URL and title are filled.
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
        Radio53350.dismissInfoProgress(this.activity);
        // Here the lookup is stopped before the fields are set, unlike in the track info callback.
        Radio53350.stopInfoLookup(this.activity);
        this.activity.infoUrl = this.item.url;
    	this.activity.infoTitle = "";
    	this.activity.infoArtist = "";
    	this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoItemTitle = this.item.title;
        Radio53350.updateInfoDialog(this.activity);

        this.activity.showingInfo = true;
        this.activity.showDialog(2);
    }
}
