/*
 * Runnable that removes dialog 3 and shows dialog 2 for the captured AudioItem using only its
 * title and description. It blanks the artist, album, year and Shoutcast fields so values from an
 * earlier track do not remain.
 */
package com.mivorio.dev241078.app227891;

final class Radio14683$17
  implements Runnable
{
  final Radio14683 this$0;
  final AudioItem val$a;
  
  Radio14683$17(Radio14683 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    // Radio14683 fills the dialog's views from these fields in onPrepareDialog, when showDialog(2) runs.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
