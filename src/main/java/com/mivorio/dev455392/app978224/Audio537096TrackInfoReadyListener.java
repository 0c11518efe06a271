/*
 * Handles a finished track-info lookup. It closes the fetching dialog, resets the owner's fields,
 * takes the title and description from the item, and takes the artist, album and year from the
 * result. It then updates the owner's state, clears its track views and shows the info dialog.
 */
package com.mivorio.dev455392.app978224;

final class Audio537096TrackInfoReadyListener
  implements TrackInfoListener
{
  final Audio537096 owner;
  final AudioItem item;

  Audio537096TrackInfoReadyListener(Audio537096 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(TrackInfoActivity.DIALOG_GET_TRACK_INFO);
    Audio537096.resetTrackInfo(owner);
    owner.trackTitle = item.title;
    // A null result leaves empty strings, not nulls, in the three fields it would otherwise fill.
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio537096.updateTrackInfo(owner);
    owner.showingTrackInfo = true;
    Audio537096.clearTrackViews(owner);
    owner.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
  }
}
