package com.mivorio.dev241078.app227891;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Radio53345$17 implements Runnable {
    final Radio53345 outer;
    final AudioItem val$item;

    Radio53345$17(Radio53345 outer, AudioItem item) {
        this.outer = outer;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are filled, unlike in the metadata
        // listener.
        this.outer.prepareTrackInfo();
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
