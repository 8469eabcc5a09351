package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class TrackInfoLoadedCallback
  implements InfoCallback
{
  final Radio14681 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio14681 paramRadio14681, AudioItem paramAudioItem)
  {
    this.radio = paramRadio14681;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.radio.removeDialog(3);
    this.radio.infoScrollY = 0;
    Radio14681 localRadio141 = this.radio;
    String str1 = this.item.title;
    localRadio141.trackTitle = str1;
    // Title and description always come from the item. Artist, album and year come from info, or
    // are empty when info is null.
    if (info != null)
    {
      Radio14681 localRadio142 = this.radio;
      String str2 = info.artist;
      localRadio142.trackArtist = str2;
      Radio14681 localRadio143 = this.radio;
      String str3 = info.album;
      localRadio143.trackAlbum = str3;
      this.radio.trackYear = info.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    Radio14681 localRadio144 = this.radio;
    String str5 = this.item.description;
    localRadio144.trackDescription = str5;
    // Radio14681 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
