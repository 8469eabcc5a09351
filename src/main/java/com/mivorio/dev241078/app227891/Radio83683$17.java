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
        // Same field updates as the track-info callback, but no info is available here, so every
        // metadata field except title and description is blank.
        radio.removeDialog(3);
        Radio83683.access$6900(radio);
        Radio83683.access$7200(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio83683.access$6700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
