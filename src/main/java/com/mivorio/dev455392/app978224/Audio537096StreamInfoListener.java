package com.mivorio.dev455392.app978224;

final class Audio537096StreamInfoListener
  implements StreamInfoTask.DataListener
{
  final Audio537096 owner;
  /**
   * Fixed at creation, so a late result is shown for the track it was asked for.
   */
  final AudioItem item;

  Audio537096StreamInfoListener(Audio537096 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onDataLoaded(LoadedItem loadedItem)
  {
    // A null or empty loadedItem still opens the dialog, with title and description only.
    Audio537096.handleLoadedItem(owner, item, loadedItem);
  }

  @Override
  public final void onLoadStatus(String location, int code)
  {
    // Only error codes -3 and -1 keep the stream location on the activity; other codes are dropped.
    if ((code == StreamInfoTask.STATUS_NOT_STATISTICS) || (code == StreamInfoTask.STATUS_FETCH_FAILED))
    {
      owner.lastFailedLocation = location;
    }
  }
}
