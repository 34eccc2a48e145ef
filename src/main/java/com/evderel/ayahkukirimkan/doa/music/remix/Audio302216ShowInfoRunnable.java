/*
 * Shows the owner's dialog 2 for one AudioItem with only its title and description, after closing
 * dialog 3 and cancelling the pending track-info request.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio302216ShowInfoRunnable
    implements Runnable
{

    final Audio302216 owner;
    final AudioItem item;

    Audio302216ShowInfoRunnable(final Audio302216 owner1, final AudioItem audioitem)
    {
        owner = owner1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        // The controls are updated before the fields are set; dialog 2 shows the fields when it
        // is prepared.
        owner.updateControls();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and the shoutcast field are blanked so dialog 2 does not show values
        // left from an earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
