/*
 * Shows track info for an item with only its title and description, blanking artist, album, year
 * and shoutcast, and otherwise follows the same dialog and refresh steps as the album art
 * listener.
 */
package com.cydevia.laguviavallen;

final class Audio495800ResetRunnable implements Runnable {
    final Audio495800 owner;
    final AudioItem item;

    Audio495800ResetRunnable(final Audio495800 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio495800.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio495800.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio495800.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
