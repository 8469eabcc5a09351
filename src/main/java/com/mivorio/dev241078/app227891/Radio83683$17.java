/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description, clearing
 * every other track field so nothing from an earlier track remains.
 */
package com.mivorio.dev241078.app227891;

final class Radio83683$17
implements Runnable
{
    final Radio83683 radio;
    final AudioItem item;

    Radio83683$17(Radio83683 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoScrollY = 0;
        // Title and description come from the item alone, as no track info is fetched on this
        // path.
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Radio83683 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
