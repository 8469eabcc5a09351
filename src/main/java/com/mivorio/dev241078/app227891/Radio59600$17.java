/*
 * Opens Radio59600's dialog 2 for an item with no track details. It first removes dialog 3 and
 * resets the scroll. It then fills the title and description from the item and blanks the artist,
 * album, year and shoutcast fields.
 */
package com.mivorio.dev241078.app227891;

final class Radio59600$17
    implements Runnable
{

    final Radio59600 radio;
    final AudioItem item;

    Radio59600$17(Radio59600 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoScrollY = 0;
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Radio59600 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
