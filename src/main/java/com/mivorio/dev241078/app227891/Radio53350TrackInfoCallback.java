package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

/**
 * Fills the activity's info fields from a track lookup and then shows dialog 2.
 */
final class Radio53350TrackInfoCallback implements InfoCallback
{
    final AudioItem item;
    final Radio53350 activity;
    
    Radio53350TrackInfoCallback(Radio53350 radio, AudioItem aItem)
    {
        this.activity = radio;
        this.item = aItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo tInfo)
    {
    	// The progress dialog and indicator are removed before the info dialog is shown.
    	this.activity.removeDialog(3);
        Radio53350.dismissInfoProgress(this.activity);
        this.activity.infoUrl = this.item.url;
        
        if (tInfo != null)
        {
            this.activity.infoTitle = tInfo.title;
            this.activity.infoArtist = tInfo.artist;
            this.activity.infoAlbum = tInfo.album;
        }
        else
        {
        	// A null result still shows the dialog, with empty title, artist and album.
        	this.activity.infoTitle = "";
        	this.activity.infoArtist = "";
        	this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoItemTitle = this.item.title;
        Radio53350.updateInfoDialog(this.activity);

        this.activity.showingInfo = true;
        Radio53350.stopInfoLookup(this.activity);
        this.activity.showDialog(2);
    }
}
