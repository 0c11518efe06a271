/*
 * Receives a TrackInfo result for item and shows it in owner's track-info dialog. It closes the
 * pending dialog, takes artist, album and year from the result and title and description from the
 * item, and blanks the Shoutcast text.
 */
package com.mivorio.dev455392.app978224;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final Audio537098 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio537098 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio537098.DIALOG_GET_TRACK_INFO);

        owner.finishTrackInfoRequest();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of keeping values from an earlier track.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio537098.DIALOG_TRACK_INFO);
    }
}
