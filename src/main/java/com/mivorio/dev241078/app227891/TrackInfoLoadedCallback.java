/*
 * When track info arrives, closes dialog 3, resets the info scroll position and copies the item's
 * title and description into Radio14681's fields. It also copies the info's artist, album and
 * year, or blanks them when info is null, clears the Shoutcast field, then shows dialog 2.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class TrackInfoLoadedCallback
  implements InfoCallback
{
  final Radio14681 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio14681 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.infoScrollY = 0;
    this.radio.trackTitle = this.item.title;
    if (info != null)
    {
      this.radio.trackArtist = info.artist;
      this.radio.trackAlbum = info.album;
      this.radio.trackYear = info.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    // Radio14681 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
