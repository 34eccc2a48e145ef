/*
 * Receives the track-info result for one AudioItem and shows it in the owner's dialog 2, taking
 * title and description from the item and artist, album and year from the result.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio302216InfoCallback
    implements InfoCallback {

    final Audio302216 owner;
    final AudioItem item;

    Audio302216InfoCallback(final Audio302216 owner1, final AudioItem audioitem) {
        owner = owner1;
        item = audioitem;
    }

    @Override
    public final void onInfo(final TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // The finished request is dropped first, so a recreation does not fetch it again.
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateControls();
        owner.showDialog(2);
    }
}
