/*
 * Callback that fills the activity's track-info fields for the captured AudioItem from a TrackInfo
 * result, using blank artist, album and year when the result is null. It then removes dialog 3 and
 * shows dialog 2 with those values.
 */
package com.mivorio.dev241078.app227891;

import unnamed.InfoCallback;
import unnamed.TrackInfo;

final class Radio14683$16
  implements InfoCallback
{
  final Radio14683 this$0;
  final AudioItem val$a;
  
  Radio14683$16(Radio14683 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.val$a.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    // Radio14683 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
