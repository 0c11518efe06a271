package com.mivorio.dev455392.app978224;

final class Audio537096StreamInfoListener
  implements StreamInfoTask.DataListener
{
  final Audio537096 this$0;
  final AudioItem val$audioItem;

  Audio537096StreamInfoListener(Audio537096 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onDataLoaded(LoadedItem loadedItem)
  {
    Audio537096.handleLoadedItem(this.this$0, this.val$audioItem, loadedItem);
  }

  @Override
  public final void onLoadStatus(String html, int code)
  {
    // Only error codes -3 and -1 keep the returned HTML on the activity; other codes are dropped.
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastFailedHtml = html;
    }
  }
}
