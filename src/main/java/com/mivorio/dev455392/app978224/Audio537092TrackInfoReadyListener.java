package com.mivorio.dev455392.app978224;

final class Audio537092TrackInfoReadyListener implements TrackInfoListener {
	final Audio537092 this$0;
	final AudioItem item;

	Audio537092TrackInfoReadyListener(Audio537092 audio,
			AudioItem audioItem) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Closes dialog 3 before showing dialog 2; the order of these two calls is kept.
		this.this$0.removeDialog(3);
		Audio537092.resetTrackInfo(this.this$0);
		this.this$0.trackTitle = item.title;
		this.this$0.trackDescription = item.description;
		// A null info clears artist, album and year to empty strings, so no values from an earlier
		// track carry over.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// Shoutcast text is always cleared for this path.
		this.this$0.trackShoutcast = "";
		Audio537092.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		// Prepared after the fields are set and the views refreshed, so the dialog opens with the
		// new values.
		Audio537092.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
