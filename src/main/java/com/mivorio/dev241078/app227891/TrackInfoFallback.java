package com.mivorio.dev241078.app227891;

final class TrackInfoFallback
  implements Runnable
{
  final Radio14681 radio;
  final AudioItem item;

  TrackInfoFallback(Radio14681 paramRadio14681, AudioItem paramAudioItem)
  {
    this.radio = paramRadio14681;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as the loaded callback does without info.
    this.radio.removeDialog(3);
    this.radio.infoScrollY = 0;
    Radio14681 localRadio141 = this.radio;
    String str1 = this.item.title;
    localRadio141.trackTitle = str1;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    Radio14681 localRadio142 = this.radio;
    String str2 = this.item.description;
    localRadio142.trackDescription = str2;
    // Radio14681 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
