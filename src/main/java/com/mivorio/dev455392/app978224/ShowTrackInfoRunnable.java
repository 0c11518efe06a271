/*
 * Replaces the pending track-info dialog on owner with the track-info dialog, using only the
 * item's title and description and clearing the artist, album, year and Shoutcast text.
 */
package com.mivorio.dev455392.app978224;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio537098 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio537098 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio537098.DIALOG_GET_TRACK_INFO);

        owner.finishTrackInfoRequest();

        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;

        // Cleared to empty strings so values from a previously shown track do not carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio537098.DIALOG_TRACK_INFO);
    }
}
