/*
 * Passes a media source's item info to Radio14681's track info dialog for this item, and stores
 * the HTML of errors with status -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev241078.app227891;

import unnamed.ItemInfo;
import unnamed.MediaSource;

final class TrackSourceListener
  implements MediaSource.MediaSourceListener
{
  final Radio14681 radio;
  final AudioItem item;

  TrackSourceListener(Radio14681 paramRadio14681, AudioItem paramAudioItem)
  {
    this.radio = paramRadio14681;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String html, int status)
  {
    if ((status == -3) || (status == -1))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onItemInfo(ItemInfo info)
  {
    this.radio.showTrackInfoDialog(this.item, info);
  }
}
