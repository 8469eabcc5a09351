/*
 * Fills Radio88668's track-info fields from a TrackInfo result and the item's own title and
 * description, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio88668$16 implements InfoCallback {
  final Radio88668 outer;
  final AudioItem item;

  Radio88668$16(Radio88668 radio, AudioItem audioItem) {
    this.outer = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty, as in Radio88668$17, rather than keeping
    // the previous track's values.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Radio88668 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
