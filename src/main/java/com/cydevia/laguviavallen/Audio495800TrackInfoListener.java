package com.cydevia.laguviavallen;

/**
 * Receives the result of a track info fetch: success goes to the owner's showTrackInfo with the
 * item, and failures are only recorded.
 */
final class Audio495800TrackInfoListener implements TrackInfoFetcher.Listener {
    final Audio495800 owner;
    final AudioItem item;

    Audio495800TrackInfoListener(final Audio495800 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audio495800.showTrackInfo(owner, item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int responseCode) {
        switch (responseCode) {
            // Codes -3 and -1 fall through to store the message on the owner; every other code is
            // ignored.
            case -3:
            case -1:
                owner.lastBadHtml = message;
            default:
                break;
        }
    }
}
