/*
 * Called with album art for a track: it closes dialog 3, resets the owner's track info, fills
 * title and description from the item and artist, album and year from the art, then redraws and
 * opens dialog 2.
 */
package com.cydevia.laguviavallen;

final class Audio495800DetailsListener implements AlbumArtListener {
    final Audio495800 owner;
    final AudioItem item;

    Audio495800DetailsListener(final Audio495800 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAlbumArt(final AlbumArt albumArt) {
        owner.removeDialog(3);
        Audio495800.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // Without album art, the artist, album and year fields are left empty rather than unset.
        if (albumArt != null) {
            owner.trackInfoArtist = albumArt.artist;
            owner.trackInfoAlbum = albumArt.album;
            owner.trackInfoYear = albumArt.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio495800.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio495800.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
