/*
 * Callback that, once track info arrives, fills the activity's track fields from the AudioItem and
 * the info, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio83683$16
implements InfoCallback
{
    final Radio83683 radio;
    final AudioItem item;

    Radio83683$16(Radio83683 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Dialog 3 is removed first so it is gone before dialog 2 opens.
        radio.removeDialog(3);
        radio.infoScrollY = 0;
        radio.trackTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null, as in
        // Radio83683$17.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Radio83683 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
