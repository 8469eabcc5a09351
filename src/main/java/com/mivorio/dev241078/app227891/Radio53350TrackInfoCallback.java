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
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        
        if (tInfo != null)
        {
            this.activity.trackInfoArtist = tInfo.artist;
            this.activity.trackInfoAlbum = tInfo.album;
            this.activity.trackInfoYear = tInfo.year;
        }
        else
        {
        	// A null result still shows the dialog, with empty artist, album and year.
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Radio53350 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
