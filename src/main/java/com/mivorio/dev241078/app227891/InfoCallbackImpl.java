/*
 * Receives track details for one audio item, copies them onto the Radio14684 activity's info
 * fields together with the item's own title and description, and then opens dialog 2 to show them.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class InfoCallbackImpl implements InfoCallback
{
    final Radio14684 radio;
    final AudioItem item;

    InfoCallbackImpl(final Radio14684 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any field is touched, so it is gone by the time dialog 2
        // opens.
        this.radio.removeDialog(3);
        // Must run before the fields are set.
        this.radio.infoScrollY = 0;
        this.radio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoYear = trackInfo.year;
        }
        else {
            final Radio14684 radio = this.radio;
            final String s = "";
            this.radio.infoArtist = s;
            radio.infoAlbum = s;
            radio.infoYear = s;
        }
        // The Shoutcast field is cleared on both branches.
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        // Radio14684 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
