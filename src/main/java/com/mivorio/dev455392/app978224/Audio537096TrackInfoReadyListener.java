package com.mivorio.dev455392.app978224;

final class Audio537096TrackInfoReadyListener
  implements TrackInfoListener
{
  final Audio537096 this$0;
  final AudioItem val$audioItem;

  Audio537096TrackInfoReadyListener(Audio537096 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new track details.
    this.this$0.removeDialog(3);
    Audio537096.resetTrackInfo(this.this$0);
    // Title and description always come from the audio item; only artist, album and year come from
    // the track info.
    this.this$0.trackTitle = this.val$audioItem.title;
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      // Empty strings replace null track info so the fields never keep values from the previous
      // track.
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$audioItem.description;
    Audio537096.updateTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio537096.clearTrackViews(this.this$0);
    this.this$0.showDialog(2);
  }
}
