/*
 * Switches the owner from the fetching dialog to the track info dialog. It fills the title and
 * description from the item and sets artist, album, year and shoutcast to empty strings, then
 * calls updateTrackInfo before showing the dialog.
 */
package com.mivorio.dev455392.app978224;

final class Audio537096ShowTrackInfoRunnable
  implements Runnable
{
  final Audio537096 owner;
  final AudioItem item;

  Audio537096ShowTrackInfoRunnable(Audio537096 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(TrackInfoActivity.DIALOG_GET_TRACK_INFO);
    Audio537096.resetTrackInfo(owner);
    Audio537096.clearTrackViews(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio537096.updateTrackInfo(owner);
    // Set just before the dialog is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
  }
}
