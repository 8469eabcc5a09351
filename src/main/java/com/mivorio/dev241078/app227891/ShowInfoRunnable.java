/*
 * Fills the Radio14684 activity's info fields with only the audio item's title and description,
 * blanking artist, album, year and Shoutcast, then removes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev241078.app227891;

final class ShowInfoRunnable implements Runnable
{
    final Radio14684 radio;
    final AudioItem item;

    ShowInfoRunnable(final Radio14684 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoScrollY = 0;
        this.radio.infoTitle = this.item.title;
        final Radio14684 radio = this.radio;
        // Unlike the callback path, no track info is consulted here, so these fields are always
        // blank.
        final String s = "";
        this.radio.infoArtist = s;
        radio.infoAlbum = s;
        radio.infoYear = s;
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        // Radio14684 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
