/*
 * Fills Radio88668's track-info fields from the item's title and description alone, with every
 * other field empty, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app227891;

final class Radio88668$17 implements Runnable {
  final Radio88668 outer;
  final AudioItem item;

  Radio88668$17(Radio88668 radio, AudioItem audioItem) {
    this.outer = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Radio88668 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
