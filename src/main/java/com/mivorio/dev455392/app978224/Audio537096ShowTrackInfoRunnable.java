package com.mivorio.dev455392.app978224;

final class Audio537096ShowTrackInfoRunnable
  implements Runnable
{
  final Audio537096 this$0;
  final AudioItem val$audioItem;

  Audio537096ShowTrackInfoRunnable(Audio537096 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio537096.resetTrackInfo(this.this$0);
    // Here the views are cleared before the fields are set, unlike the track info listener, which
    // clears them after updateTrackInfo.
    Audio537096.clearTrackViews(this.this$0);
    this.this$0.trackTitle = this.val$audioItem.title;
    // Used when no track info is available, so only the item's title and description are shown.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$audioItem.description;
    Audio537096.updateTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
