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
        // values. All fields are set before doUpdateDialog and showDialog(2) so the dialog shows
        // this item.
        radio.removeDialog(3);
        radio.setUseSpecificTheme();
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
        radio.doUpdateDialog();
        radio.showingTrackInfo = true;
        radio.setTrackListOnUiThread();
        radio.showDialog(2);
    }
}
