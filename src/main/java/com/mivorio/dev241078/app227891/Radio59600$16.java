package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio59600$16
    implements InfoCallback
{

    final Radio59600 radio;
    final AudioItem item;

    Radio59600$16(Radio59600 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // A null track blanks artist, album and year rather than keeping the previous item's
        // values. All fields are set before showDialog(2) so the dialog shows
        // this item.
        radio.removeDialog(3);
        radio.infoScrollY = 0;
        radio.infoTitle = item.title;
        if (track != null) {
            radio.infoArtist = track.artist;
            radio.infoAlbum = track.album;
            radio.infoYear = track.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Radio59600 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
